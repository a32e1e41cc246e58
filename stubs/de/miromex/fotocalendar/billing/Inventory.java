/*
 * Plain stand-in for the app's in-app billing inventory class, written only from the app's calls.
 * Holds SKU details by SKU; only IabHelper fills it.
 */
package de.miromex.fotocalendar.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

	Inventory() {
	}

	/**
	 * Returns null when there are no details for the SKU.
	 */
	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}

	/**
	 * The stand-in's store holds no purchase that is not consumed yet.
	 */
	public Purchase getPurchase(String sku) {
		return null;
	}

	void addSkuDetails(SkuDetails details) {
		skuDetails.put(details.getSku(), details);
	}
}
