/*
 * Holds one error message; the travel-time string lookup serializes it with Gson when the request
 * fails.
 */
package com.ellazo.google.services;

public class LocationErrorDO {
	String error;
}
