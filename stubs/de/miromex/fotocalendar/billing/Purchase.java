/*
 * Plain stand-in for the app's in-app billing purchase class, written only from the app's calls.
 * A purchase is only its SKU, order id and developer payload.
 */
package de.miromex.fotocalendar.billing;

public class Purchase {
	private final String sku;
	private final String orderId;
	private final String developerPayload;

	public Purchase(String sku, String orderId, String developerPayload) {
		this.sku = sku;
		this.orderId = orderId;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	@Override
	public String toString() {
		return "Purchase(sku: " + sku + ", orderId: " + orderId + ", developerPayload: " + developerPayload + ")";
	}
}
