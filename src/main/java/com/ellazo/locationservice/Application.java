/*
 * Joins a Hazelcast-backed Vert.x cluster with default settings, then deploys MainVerticle on it;
 * if joining fails, the stack trace is printed and nothing is deployed.
 */
package com.ellazo.locationservice;

import com.hazelcast.config.Config;
import com.ellazo.ms.vertx.util.VerticleDeployHelper;

import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.spi.cluster.hazelcast.HazelcastClusterManager;

public class Application {
	public static void main(String[] args) {
		Config hazelcastConfig = new Config();
		HazelcastClusterManager clusterManager = new HazelcastClusterManager(hazelcastConfig);
		// Joining is asynchronous: main returns at once, and deployment happens later in this
		// callback.
		Vertx.clusteredVertx(new VertxOptions().setClusterManager(clusterManager), res -> {
			if (res.failed()) {
				res.cause().printStackTrace();
				return;
			}
			Vertx vertx = res.result();

        // Deploys MainVerticle on the clustered Vertx instance created above through the shared
        // deploy helper.
        VerticleDeployHelper.deployHelper(vertx, MainVerticle.class.getName());
		});
	}
}
