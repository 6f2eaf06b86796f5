// Stand-in for the in-app billing helper (com.torbeto.secretmessage.iabutil), part of a billing
// service: the items the user owns. The billing stand-in's inventory holds none; only test code in
// this package adds one.
package com.torbeto.secretmessage.iabutil;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	Inventory() {
	}

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}
}
