package com.ellazo.services.locationservice;

import io.vertx.codegen.annotations.ProxyGen;
import io.vertx.codegen.annotations.VertxGen;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;

@ProxyGen
@VertxGen
public interface ILocationService {
	String ADDRESS = "location-service";

	void getEstimatedTime(double start_location_lon, double start_location_lat, double end_location_lon,
			double end_location_lat, String travelMode, long arrival_time, Handler<AsyncResult<JsonObject>> handler);
}
