/*
 * Plain stand-in for the app's in-app billing SKU details class, written only from the app's calls.
 * The public constructor lets tests describe what the store offers (see IabHelper.offerForTest).
 */
package de.miromex.fotocalendar.billing;

public class SkuDetails {
	private final String sku;
	private final String title;
	private final String price;
	private final String description;

	public SkuDetails(String sku, String title, String price, String description) {
		this.sku = sku;
		this.title = title;
		this.price = price;
		this.description = description;
	}

	public String getSku() {
		return sku;
	}

	public String getTitle() {
		return title;
	}

	public String getPrice() {
		return price;
	}

	public String getDescription() {
		return description;
	}
}
