package com.ellazo.locationservice;

import static org.junit.Assert.*;

import com.ellazo.google.services.LocationResultDO;
import com.ellazo.google.services.LocationServiceUtil;
import com.ellazo.ms.vertx.util.VerticleDeployHelper;
import com.ellazo.services.locationservice.ILocationService;
import com.google.maps.model.DistanceMatrix;
import com.google.maps.model.LatLng;
import com.hazelcast.config.Config;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.json.JsonObject;
import io.vertx.serviceproxy.ServiceProxyBuilder;
import io.vertx.spi.cluster.hazelcast.HazelcastClusterManager;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs each call against stubs/GoogleMapsStandIn.java, started here on the port Surefire's settings name. */
public class LocationServiceTest {
	static final long ARRIVAL = 1900000000L;
	static Process standIn;

	@BeforeClass
	public static void startStandIn() throws Exception {
		String port = String.valueOf(URI.create(System.getenv("GOOGLE_MAPS_BASE_URL")).getPort());
		standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GoogleMapsStandIn.java",
				port, "stubs/places.tsv").redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
		assertTrue(line, line != null && line.startsWith("Maps stand-in"));
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.destroy();
	}

	static void withRefusedKey(Runnable check) {
		LocationServiceUtil.loadConfig("AIzaRefused");
		try {
			check.run();
		} finally {
			LocationServiceUtil.loadConfig(System.getenv("GOOGLE_API_KEY"));
		}
	}

	/** Each call's GeoApiContext must be shut down, which ends the client's delay thread. */
	static void assertContextsShutDown(Runnable calls) throws InterruptedException {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		calls.run();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("RateLimitExecutorDelayThread") && !before.contains(thread)) {
				thread.join(5000);
				assertFalse(thread.isAlive());
			}
		}
	}

	static JsonObject estimate(ILocationService service, double[] trip) {
		CompletableFuture<JsonObject> reply = new CompletableFuture<>();
		service.getEstimatedTime(trip[1], trip[0], trip[3], trip[2], "DRIVING", ARRIVAL,
				ar -> reply.complete(ar.succeeded() ? ar.result() : new JsonObject().put("failed", ar.cause().toString())));
		return reply.orTimeout(30, TimeUnit.SECONDS).join();
	}

	@Test
	public void estimatedTimeOnTheEventBus() throws Exception {
		Vertx vertx = Vertx.vertx();
		try {
			VerticleDeployHelper.deployHelper(vertx, MainVerticle.class.getName());
			for (int i = 0; i < 100 && vertx.deploymentIDs().isEmpty(); i++) {
				Thread.sleep(100);
			}
			ILocationService service = new ServiceProxyBuilder(vertx).setAddress(ILocationService.ADDRESS)
					.build(ILocationService.class);
			for (double[] trip : List.of(new double[] {6.9344, 79.8505, 7.2906, 80.6406},
					new double[] {6.0267, 80.2170, 7.2120, 79.8380})) {
				JsonObject expected = LocationServiceUtil.getTravelTimeJsonObject(trip[0], trip[1], trip[2], trip[3],
						ARRIVAL, "driving");
				assertEquals(expected.encode(), estimate(service, trip).encode());
			}
			double[] trip = {6.9344, 79.8505, 7.2906, 80.6406};
			JsonObject refused = new JsonObject();
			withRefusedKey(() -> refused.mergeIn(estimate(service, trip)));
			assertEquals(false, refused.getBoolean("success"));
			assertEquals(-1L, (long) refused.getLong("estimated_travel_time"));
			assertEquals(-1L, (long) refused.getLong("estimated_travel_distance"));
		} finally {
			vertx.close();
		}
		// The start joins a cluster, so a service proxy on another node reaches it.
		Application.main(new String[0]);
		CompletableFuture<Vertx> node = new CompletableFuture<>();
		Vertx.clusteredVertx(new VertxOptions().setClusterManager(new HazelcastClusterManager(new Config())),
				ar -> node.complete(ar.result()));
		Vertx otherNode = node.get(60, TimeUnit.SECONDS);
		try {
			ILocationService remote = new ServiceProxyBuilder(otherNode).setAddress(ILocationService.ADDRESS)
					.build(ILocationService.class);
			double[] trip = {6.9344, 79.8505, 7.2906, 80.6406};
			JsonObject reply = estimate(remote, trip);
			for (int i = 0; i < 50 && reply.containsKey("failed"); i++) {
				Thread.sleep(200);
				reply = estimate(remote, trip);
			}
			assertEquals(LocationServiceUtil.getTravelTimeJsonObject(trip[0], trip[1], trip[2], trip[3], ARRIVAL, "driving")
					.encode(), reply.encode());
		} finally {
			otherNode.close();
		}
	}

	@Test
	public void travelTimeBetweenTwoPoints() throws Exception {
		// Colombo Fort to Kandy: about 95.8 km on the great circle.
		DistanceMatrix matrix = LocationServiceUtil.getTravelTime(6.9344, 79.8505, 7.2906, 80.6406, ARRIVAL, "driving");
		assertEquals(95755, matrix.rows[0].elements[0].distance.inMeters, 500);
		JsonObject fromString = new JsonObject();
		assertContextsShutDown(() -> fromString.mergeIn(new JsonObject(
				LocationServiceUtil.getTravelTimeString(6.9344, 79.8505, 7.2906, 80.6406, ARRIVAL, "driving"))));
		assertEquals(matrix.rows[0].elements[0].duration.inSeconds, (long) fromString.getJsonArray("rows")
				.getJsonObject(0).getJsonArray("elements").getJsonObject(0).getJsonObject("duration").getLong("inSeconds"));
		JsonObject driving = LocationServiceUtil.getTravelTimeJsonObject(6.9344, 79.8505, 7.2906, 80.6406, ARRIVAL, "Driving");
		JsonObject walking = LocationServiceUtil.getTravelTimeJsonObject(6.9344, 79.8505, 7.2906, 80.6406, ARRIVAL, "WALKING");
		assertEquals(matrix.rows[0].elements[0].duration.inSeconds, (long) driving.getLong("estimated_travel_time"));
		assertTrue(walking.getLong("estimated_travel_time") > driving.getLong("estimated_travel_time"));
		assertContextsShutDown(() -> withRefusedKey(() -> {
			assertNull(LocationServiceUtil.getTravelTime(6.9344, 79.8505, 7.2906, 80.6406, ARRIVAL, "driving"));
			assertEquals("{\"error\":\"The provided API key is invalid.\"}",
					LocationServiceUtil.getTravelTimeString(6.9344, 79.8505, 7.2906, 80.6406, ARRIVAL, "driving"));
			assertNull(LocationServiceUtil.getTravelTimeJsonObject(6.9344, 79.8505, 7.2906, 80.6406, ARRIVAL, "driving"));
		}));
	}

	@Test
	public void geocodingAnAddress() {
		LatLng kandy = LocationServiceUtil.getLocation0FromStrAddress("Kandy");
		assertEquals(7.2906, kandy.lat, 1e-9);
		assertEquals(80.6406, kandy.lng, 1e-9);
		List<LocationResultDO> galle = LocationServiceUtil.getLocationFromStrAddress("Galle Fort, Church Street");
		assertEquals(1, galle.size());
		assertEquals("Galle Fort", galle.get(0).getName());
		assertEquals("Church Street, Galle, Sri Lanka", galle.get(0).getAddress());
		assertEquals(6.0267, galle.get(0).getLatitude(), 1e-9);
		assertEquals(80.2170, galle.get(0).getLongitude(), 1e-9);
		assertNull(LocationServiceUtil.getLocation0FromStrAddress("Atlantis"));
		assertTrue(LocationServiceUtil.getLocationFromStrAddress("Atlantis").isEmpty());
	}

	@Test
	public void reverseGeocodingAPoint() {
		LocationResultDO place = LocationServiceUtil.getaddressFromLocation(6.05, 80.25);
		assertEquals("Galle Fort", place.getName());
		assertEquals("Church Street, Galle, Sri Lanka", place.getAddress());
		assertEquals(6.0267, place.getLatitude(), 1e-9);
		assertEquals(80.2170, place.getLongitude(), 1e-9);
	}

	@Test
	public void placePredictions() {
		assertEquals("Olcott Mawatha, Colombo 01, Sri Lanka", LocationServiceUtil.getPlacesFromString("fort")[0].description);
		List<LocationResultDO> forts = LocationServiceUtil.getPlacesFromAddressString("Fort");
		assertEquals(List.of("Colombo Fort Station", "Galle Fort"), forts.stream().map(LocationResultDO::getName).toList());
		withRefusedKey(() -> {
			assertNull(LocationServiceUtil.getPlacesFromString("Fort"));
			assertTrue(LocationServiceUtil.getPlacesFromAddressString("Fort").isEmpty());
		});
	}
}
