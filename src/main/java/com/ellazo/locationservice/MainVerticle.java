package com.ellazo.locationservice;

import com.ellazo.services.locationservice.ILocationService;

import io.vertx.core.AbstractVerticle;
import io.vertx.serviceproxy.ServiceBinder;

public class MainVerticle extends AbstractVerticle {
	@Override
	public void start() {
		new ServiceBinder(vertx).setAddress(ILocationService.ADDRESS).register(ILocationService.class,
				new LocationServiceImpl(config(), vertx));
	}
}
