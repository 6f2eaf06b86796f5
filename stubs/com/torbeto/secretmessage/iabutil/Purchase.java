// Stand-in for the in-app billing helper (com.torbeto.secretmessage.iabutil), part of a billing
// service: one owned item. Only test code in this package makes one.
package com.torbeto.secretmessage.iabutil;

public class Purchase {

	private final String sku;

	Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
