package com.ellazo.ms.vertx.util;

import io.vertx.core.Vertx;

public class VerticleDeployHelper {
	public static void deployHelper(Vertx vertx, String name) {
		vertx.deployVerticle(name, res -> {
			if (res.succeeded()) {
				System.out.println("Deployed " + name + ": " + res.result());
			} else {
				res.cause().printStackTrace();
			}
		});
	}
}
