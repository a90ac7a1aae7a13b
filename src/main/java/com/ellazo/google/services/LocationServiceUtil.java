/*
 * Wraps Google Maps client calls for distance-matrix travel time, forward and reverse geocoding,
 * and query autocomplete. Every method builds its own GeoApiContext from the shared static apiKey
 * and baseUrl, blocks on a single await call, and shuts that context down in a finally block, so
 * no context outlives its call. Most failures are caught rather than thrown, and the caller gets
 * null, an empty list or a JSON error object instead. Calling loadConfig changes the key for every
 * call that starts afterwards.
 */
package com.ellazo.google.services;

import com.google.gson.Gson;
import com.google.maps.DistanceMatrixApi;
import com.google.maps.DistanceMatrixApiRequest;
import com.google.maps.GeoApiContext;
import com.google.maps.GeocodingApi;
import com.google.maps.GeocodingApiRequest;
import com.google.maps.PlacesApi;
import com.google.maps.QueryAutocompleteRequest;
import com.google.maps.errors.ApiException;
import com.google.maps.model.AutocompletePrediction;
import com.google.maps.model.DistanceMatrix;
import com.google.maps.model.GeocodingResult;
import com.google.maps.model.LatLng;
import com.google.maps.model.TravelMode;

import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LocationServiceUtil {
    /**
     * Read once when the class loads; it is not final so that loadConfig can overwrite it.
     */
    private static String apiKey = System.getenv().getOrDefault("GOOGLE_API_KEY", "YOUR_API_KEY");
    // Unset, the client keeps Google's own host.
    private static final String baseUrl = System.getenv("GOOGLE_MAPS_BASE_URL");

    /**
     * Only contexts built after this call use the new key; a call already in progress keeps the
     * key its context was built with.
     */
    public static void loadConfig(String key) {
        apiKey = key;
    }

    /**
     * Returns the serialized distance matrix on success, or a serialized LocationErrorDO carrying
     * the exception message on failure, so the caller always gets a JSON string.
     */
    public static String getTravelTimeString(double OriginLocationLat, double OriginLocationLon,
            double DestinationLocationLat, double DestinationLocationLon, long ArrivalTime, String travelMode) {

        GeoApiContext context = new GeoApiContext.Builder().apiKey(apiKey).baseUrlOverride(baseUrl).build();
        DistanceMatrixApiRequest request = DistanceMatrixApi.newRequest(context);

        request.origins(new LatLng(OriginLocationLat, OriginLocationLon));
        request.destinations(new LatLng(DestinationLocationLat, DestinationLocationLon));
        // Mode names are matched case-insensitively: "driving" is upper-cased to DRIVING, while
        // null or a name with no enum constant, such as "car", becomes UNKNOWN.
        TravelMode travelModeValue = null;
        if (travelMode != null) {
            travelMode = travelMode.toUpperCase();

            try {
                travelModeValue = TravelMode.valueOf(travelMode);
            } catch (Exception e) {
                travelModeValue = TravelMode.UNKNOWN;
            }
        } else {
            travelModeValue = TravelMode.UNKNOWN;
        }
        // ArrivalTime is read as epoch seconds, so passing milliseconds would place the arrival
        // about a thousand times further in the future.
        request.arrivalTime(Instant.ofEpochSecond(ArrivalTime));
        request.mode(travelModeValue);

        try {
            DistanceMatrix matrix = request.await();
            // Gson writes out the client model's fields, giving the raw matrix structure rather
            // than the flattened form built in getTravelTimeJsonObject.
            return new Gson().toJson(matrix);
        } catch (Exception e) {
            LocationErrorDO error = new LocationErrorDO();
            // If the exception has no message the field stays null, and Gson's default settings
            // drop null fields, so the result is then an empty JSON object.
            error.error = e.getMessage();
            return new Gson().toJson(error);
        } finally {
            System.out.println("Shuting down context");
            context.shutdown();
        }

    }

    /**
     * Same request as getTravelTimeString, but returns the client's matrix object; any failure is
     * logged at SEVERE and returned as null, so callers must handle null.
     */
    public static DistanceMatrix getTravelTime(double OriginLocationLat, double OriginLocationLon,
            double DestinationLocationLat, double DestinationLocationLon, long ArrivalTime, String travelMode) {

        GeoApiContext context = new GeoApiContext.Builder().apiKey(apiKey).baseUrlOverride(baseUrl).build();
        DistanceMatrixApiRequest request = DistanceMatrixApi.newRequest(context);

        request.origins(new LatLng(OriginLocationLat, OriginLocationLon));
        request.destinations(new LatLng(DestinationLocationLat, DestinationLocationLon));
        TravelMode travelModeValue = null;
        if (travelMode != null) {
            travelMode = travelMode.toUpperCase();

            try {
                travelModeValue = TravelMode.valueOf(travelMode);
            } catch (Exception e) {
                travelModeValue = TravelMode.UNKNOWN;
            }
        } else {
            travelModeValue = TravelMode.UNKNOWN;
        }
        request.arrivalTime(Instant.ofEpochSecond(ArrivalTime));
        request.mode(travelModeValue);

        try {
            return request.await();
        } catch (Exception e) {
            Logger.getGlobal().log(Level.SEVERE, e.getMessage());
            return null;
        } finally {
            System.out.println("Shuting down context");
            context.shutdown();
        }

    }

    /**
     * Sends one origin and one destination and flattens the single result into a success object
     * with time in seconds, distance in meters and the readable strings for each.
     */
    public static JsonObject getTravelTimeJsonObject(double OriginLocationLat, double OriginLocationLon,
            double DestinationLocationLat, double DestinationLocationLon, long ArrivalTime, String travelMode) {

        GeoApiContext context = new GeoApiContext.Builder().apiKey(apiKey).baseUrlOverride(baseUrl).build();
        DistanceMatrixApiRequest request = DistanceMatrixApi.newRequest(context);

        request.origins(new LatLng(OriginLocationLat, OriginLocationLon));
        request.destinations(new LatLng(DestinationLocationLat, DestinationLocationLon));
        TravelMode travelModeValue = null;
        if (travelMode != null) {
            travelMode = travelMode.toUpperCase();

            try {
                travelModeValue = TravelMode.valueOf(travelMode);
            } catch (Exception e) {
                travelModeValue = TravelMode.UNKNOWN;
            }
        } else {
            travelModeValue = TravelMode.UNKNOWN;
        }
        request.arrivalTime(Instant.ofEpochSecond(ArrivalTime));
        request.mode(travelModeValue);

        try {
            DistanceMatrix matrix = request.await();
            long estimatedTravelTime = 0;
            String durationHumanReadable = "";
            long distanceInMeters = 0;
            String distanceHumanReadable = "";
            try {
                // With one origin and one destination only rows[0].elements[0] exists; a missing
                // row, element, duration or distance throws here.
                estimatedTravelTime = matrix.rows[0].elements[0].duration.inSeconds;
                durationHumanReadable = matrix.rows[0].elements[0].duration.humanReadable;
                distanceInMeters = matrix.rows[0].elements[0].distance.inMeters;
                distanceHumanReadable = matrix.rows[0].elements[0].distance.humanReadable;

            } catch (Exception e) {
                estimatedTravelTime = -1;
                distanceInMeters = -1;
                // Any gap in the element gives null rather than an object with success false, so
                // success is true in every object this method returns.
                return null;
            }

            return new JsonObject().put("success", true).put("estimated_travel_time", estimatedTravelTime)
                    .put("estimated_travel_time_readable", durationHumanReadable)
                    .put("estimated_travel_distance", distanceInMeters)
                    .put("estimated_travel_distance_readable", distanceHumanReadable);
        } catch (Exception e) {
            // Failures of the request itself, not only of parsing, also give null.
            return null;
        } finally {
            System.out.println("Shuting down context");
            context.shutdown();
        }

    }

    /**
     * Returns the coordinates of the first geocoding match only, or null when there is no match or
     * the request fails.
     */
    public static LatLng getLocation0FromStrAddress(String address) {
        GeoApiContext context = new GeoApiContext.Builder().apiKey(apiKey).baseUrlOverride(baseUrl).build();
        try {
            GeocodingApiRequest req = GeocodingApi.geocode(context, address);
            GeocodingResult[] result = req.await();
            if (result == null) {
                return null;
            }
            // An empty array throws at result[0] and is caught below, so no matches also yields
            // null.
            return result[0].geometry.location;
        } catch (Exception e) {
            System.out.println("exception e" + e);
            return null;
        } finally {
            System.out.println("Shuting down context");
            context.shutdown();
        }
    }

    /**
     * Returns one entry per geocoding match, in the order the API returns them; an empty match
     * array gives an empty list, while a null array or any exception gives null.
     */
    public static ArrayList<LocationResultDO> getLocationFromStrAddress(String address) {
        ArrayList<LocationResultDO> locationResulList = null;

        GeoApiContext context = new GeoApiContext.Builder().apiKey(apiKey).baseUrlOverride(baseUrl).build();
        try {

            GeocodingApiRequest req = GeocodingApi.geocode(context, address);
            GeocodingResult[] result = req.await();
            if (result != null) {
                locationResulList = new ArrayList<LocationResultDO>();

                for (GeocodingResult geocodingResult : result) {
                    LocationResultDO doResult = new LocationResultDO();
                    doResult.setAddress(geocodingResult.formattedAddress);
                    // The name is the short name of the first address component; a match with no
                    // components throws, and the whole call then returns null, dropping the
                    // matches already added.
                    doResult.setName(geocodingResult.addressComponents[0].shortName);
                    doResult.setLatitude(geocodingResult.geometry.location.lat);
                    doResult.setLongitude(geocodingResult.geometry.location.lng);
                    locationResulList.add(doResult);
                }

            }

            return locationResulList;
        } catch (Exception e) {
            System.out.println("exception e" + e);
            return null;
        } finally {
            System.out.println("Shuting down context");
            context.shutdown();
        }
    }

    /**
     * Reverse-geocodes a coordinate pair and keeps only the first match; null means either no
     * match or a failed request.
     */
    public static LocationResultDO getaddressFromLocation(double latitude, double longitude) {
        LocationResultDO locationResul = null;
        GeoApiContext context = new GeoApiContext.Builder().apiKey(apiKey).baseUrlOverride(baseUrl).build();
        try {
            LatLng latlang = new LatLng(latitude, longitude);
            GeocodingApiRequest req = GeocodingApi.reverseGeocode(context, latlang);
            GeocodingResult[] result = req.await();

            // The length check lets an empty array return null without going through the exception
            // path.
            if (result != null && result.length > 0) {

                GeocodingResult geocodingResult = result[0];
                locationResul = new LocationResultDO();
                locationResul.setAddress(geocodingResult.formattedAddress);
                locationResul.setName(geocodingResult.addressComponents[0].shortName);
                locationResul.setLatitude(geocodingResult.geometry.location.lat);
                locationResul.setLongitude(geocodingResult.geometry.location.lng);

            }

            return locationResul;
        } catch (Exception e) {
            System.out.println("exception e" + e);
            return null;
        } finally {
            System.out.println("Shuting down context");
            context.shutdown();
        }
    }

    /**
     * Returns the raw autocomplete predictions, or null on an API, I/O or interrupt error; other
     * runtime exceptions are not caught and reach the caller.
     */
    public static AutocompletePrediction[] getPlacesFromString(String address) {
        GeoApiContext context = new GeoApiContext.Builder().apiKey(apiKey).baseUrlOverride(baseUrl).build();
        try {

            QueryAutocompleteRequest req = PlacesApi.queryAutocomplete(context, address);
            return req.await();
        } catch (ApiException | IOException | InterruptedException e) {
            return null;
        } finally {
            context.shutdown();
        }
    }

    /**
     * Turns autocomplete predictions into result objects holding only text, with no coordinates
     * looked up.
     */
    public static ArrayList<LocationResultDO> getPlacesFromAddressString(String address) {

        // Created before the request so that the caught failures below can still return a
        // non-null, empty list.
        ArrayList<LocationResultDO> locationResulList = new ArrayList<LocationResultDO>();
        GeoApiContext context = new GeoApiContext.Builder().apiKey(apiKey).baseUrlOverride(baseUrl).build();
        try {

            QueryAutocompleteRequest req = PlacesApi.queryAutocomplete(context, address);
            AutocompletePrediction[] results = req.await();
            if (results != null && results.length > 0) {

                for (AutocompletePrediction aResult : results) {
                    LocationResultDO doResult = new LocationResultDO();
                    doResult.setAddress(aResult.description);
                    doResult.setName(aResult.structuredFormatting.mainText);
                    // Predictions carry no position here, so 0,0 stands for "not looked up" and
                    // must not be read as a real coordinate.
                    doResult.setLatitude(0);
                    doResult.setLongitude(0);
                    locationResulList.add(doResult);
                }

            }

            return locationResulList;
        } catch (ApiException | IOException | InterruptedException e) {
            // The listed exceptions come from await, before the loop runs, so the list returned
            // here is empty.
            return locationResulList;
        } finally {
            context.shutdown();
        }
    }

}
