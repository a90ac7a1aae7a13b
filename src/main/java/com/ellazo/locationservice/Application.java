package com.ellazo.locationservice;

import com.hazelcast.config.Config;
import com.ellazo.ms.vertx.util.VerticleDeployHelper;

import io.vertx.core.Vertx;
import io.vertx.spi.cluster.hazelcast.HazelcastClusterManager;

public class Application {
	public static void main(String[] args) {
		Vertx vertx = Vertx.vertx();
		Config hazelcastConfig = new Config();
		new HazelcastClusterManager(hazelcastConfig);

        // Deploys MainVerticle on the Vertx instance created above through the shared deploy
        // helper.
        VerticleDeployHelper.deployHelper(vertx, MainVerticle.class.getName());
	}
}
