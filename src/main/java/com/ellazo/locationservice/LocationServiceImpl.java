/*
 * Serves travel-time requests for Vert.x callers. getEstimatedTime moves the blocking Google call
 * onto a worker thread, and getEstimatedTime_ calls LocationServiceUtil.getTravelTime and flattens
 * the first distance-matrix element into a JsonObject. The caller's handler receives that object,
 * or the cause of a failure. The Vert.x instance given to the constructor is kept for running this
 * blocking work.
 */
package com.ellazo.locationservice;

import com.google.maps.model.DistanceMatrix;
import com.google.maps.model.TravelMode;
import com.ellazo.google.services.LocationServiceUtil;
import com.ellazo.services.locationservice.ILocationService;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;

public class LocationServiceImpl implements ILocationService{
	
	JsonObject config;
	Vertx vertx;
	
	public LocationServiceImpl(JsonObject config, Vertx vertx) {
		this.config = config;
		this.vertx = vertx;
	}

	@Override
	public void getEstimatedTime(double start_location_lon, double start_location_lat, double end_location_lon,
			double end_location_lat, String travelMode, long arrival_time, Handler<AsyncResult<JsonObject>> handler) {
		
		// getTravelTime blocks on the network, so it runs through executeBlocking to keep the
		// event loop free.
		vertx.executeBlocking(future -> {
            Future<JsonObject> req = getEstimatedTime_(start_location_lon, start_location_lat, end_location_lon, end_location_lat, travelMode, arrival_time, config);
            
            // getEstimatedTime_ completes its promise before it returns, so this handler runs
            // straight away on the worker thread, and the caller's handler is invoked there before
            // the blocking task is marked complete.
            req.setHandler(ar -> {
                if (ar.failed()) {
                    System.out.println("Something bad happened");
                    ar.cause().printStackTrace();
                    handler.handle(Future.failedFuture(ar.cause()));
                    future.complete();
                } else {
                    System.out.println("Result: " + ar.result());
                    handler.handle(Future.succeededFuture(ar.result()));
                    future.complete();
                }
            });
        }, res -> {
            // This runs only after future.complete, which means the caller's handler has already
            // been called; it only logs.
            System.out.println("The location service method executed");
        });

	}
	
	/**
	 * Returns a future that has already been completed or failed, never one that is still pending.
	 */
	private Future<JsonObject> getEstimatedTime_(double start_location_lon, double start_location_lat, double end_location_lon,
			double end_location_lat, String travelMode, long arrival_time, JsonObject config) {
		
		Promise<JsonObject> promise = Promise.promise();
		
		try {
		long estimatedTravelTime = 0;
		
		
		System.out.println("before google service location Service ..................................");
		System.out.println("sLon ................"+start_location_lon);
		System.out.println("sLat ................"+start_location_lat);
		System.out.println("eLon ................"+end_location_lon);
		System.out.println("eLat ................"+end_location_lat);
		System.out.println("arrivalTime ................"+arrival_time);
		
		// This method receives longitude before latitude, while getTravelTime takes latitude
		// first, so each pair is swapped here. TravelMode.toString() gives the lowercase API name
		// "driving", which getTravelTime upper-cases back to DRIVING.
		DistanceMatrix matrix = LocationServiceUtil.getTravelTime(start_location_lat, start_location_lon, end_location_lat, end_location_lon, arrival_time, TravelMode.DRIVING.toString());
		
		System.out.println("Result from google service");	
		System.out.println(Json.encode(matrix));
		String durationHumanReadable = "";
		long distanceInMeters = 0;
		String distanceHumanReadable = "";
		boolean success = true;
		// A null matrix or a missing element lands in the catch. The reply then has success false,
		// with -1 time and distance and empty readable strings.
		try {
			estimatedTravelTime = matrix.rows[0].elements[0].duration.inSeconds;
			durationHumanReadable = matrix.rows[0].elements[0].duration.humanReadable;
			distanceInMeters = matrix.rows[0].elements[0].distance.inMeters;
			distanceHumanReadable = matrix.rows[0].elements[0].distance.humanReadable;
			
		}catch(Exception e) {	
			estimatedTravelTime = -1;
			distanceInMeters = -1;
			success = false;
			
		}

		// For example, a 1500-second, 12000-meter trip gives success true, estimated_travel_time
		// 1500 and estimated_travel_distance 12000, plus the readable strings.
		JsonObject obj = new JsonObject()
				.put("success", success)
				.put("estimated_travel_time", estimatedTravelTime)
				.put("estimated_travel_time_readable", durationHumanReadable)
				.put("estimated_travel_distance", distanceInMeters)
				.put("estimated_travel_distance_readable", distanceHumanReadable);
		
		promise.complete(obj);
		}catch(Exception ex) {
			// Only exceptions thrown outside the inner try, such as from logging or encoding the
			// matrix, reach this point, and the handler then receives a failed result.
			promise.fail(ex);
		}
		return promise.future();
		
	}
	

}
