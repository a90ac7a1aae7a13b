/*
 * Prints, as JSON, the autocomplete predictions for one sample address using the configured key.
 */
package com.ellazo.google.services;

import com.google.gson.Gson;

public class Test {

	public static void main(String[] args) {
		System.out.println(new Gson().toJson(LocationServiceUtil.getPlacesFromString("Sample Gardens, Exampleton, Placeholder Road, Sri Lanka")));
	}

}
