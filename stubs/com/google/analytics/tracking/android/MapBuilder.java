/*
 * Plain stand-in for the analytics library's MapBuilder, written only from the app's calls.
 * It collects a hit's fields under readable keys; fields passed as null are left out.
 */
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder {
	private final Map<String, String> fields = new LinkedHashMap<String, String>();

	private MapBuilder(String hitType) {
		put("hitType", hitType);
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		MapBuilder builder = new MapBuilder("event");
		builder.put("category", category);
		builder.put("action", action);
		builder.put("label", label);
		builder.put("value", value);
		return builder;
	}

	public static MapBuilder createTransaction(String transactionId, String affiliation, Double revenue,
			Double tax, Double shipping, String currencyCode) {
		MapBuilder builder = new MapBuilder("transaction");
		builder.put("transactionId", transactionId);
		builder.put("affiliation", affiliation);
		builder.put("revenue", revenue);
		builder.put("tax", tax);
		builder.put("shipping", shipping);
		builder.put("currency", currencyCode);
		return builder;
	}

	public static MapBuilder createItem(String transactionId, String name, String sku, String category,
			Double price, Long quantity, String currencyCode) {
		MapBuilder builder = new MapBuilder("item");
		builder.put("transactionId", transactionId);
		builder.put("name", name);
		builder.put("sku", sku);
		builder.put("category", category);
		builder.put("price", price);
		builder.put("quantity", quantity);
		builder.put("currency", currencyCode);
		return builder;
	}

	/**
	 * Returns a copy of the fields in the order they were set.
	 */
	public Map<String, String> build() {
		return new LinkedHashMap<String, String>(fields);
	}

	private void put(String key, Object value) {
		if (value != null) {
			fields.put(key, String.valueOf(value));
		}
	}
}
