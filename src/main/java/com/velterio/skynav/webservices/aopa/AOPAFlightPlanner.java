/*
 * Static client for a remote route planning service. login posts the user name and password and
 * keeps the returned token in a static field that all threads share. The two route calls send that
 * token as the first path argument. Until a login has succeeded, both route calls return their
 * empty result without making a request, and they turn every failure into that same result after
 * logging it.
 */
package com.velterio.skynav.webservices.aopa;

import android.util.Log;

import com.google.gson.Gson;
import com.velterio.skynav.webservices.WebService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client of the AOPA route planner, where members keep their saved routes.
 * <p>
 * POST Login with {"username", "password"} answers {"token": ...}; the token is kept for the rest
 * of the process and names the session in the later calls: GET Routes/{token} lists the saved
 * routes as AOPARouteSummary[], GET Routes/{token}/{id} gives one route as AOPARouteDetails.
 * Every call blocks, so callers run them off the UI thread.
 */
public class AOPAFlightPlanner {

	private static final WebService webService = new WebService("https://flightplanner.aopa.example/api/");
	/**
	 * Volatile, so a token written by login on one worker thread is seen by later calls on other
	 * threads. Nothing in this class ever sets it back to null.
	 */
	private static volatile String token = null;

	/**
	 * True once a login has succeeded. Makes no request.
	 */
	public static boolean isLoggedIn() {
		return token != null;
	}

	/**
	 * Returns false on refused credentials, a server error or no network.
	 */
	public static boolean login(String user, String password) {
		Map<String, String> request = new HashMap<String, String>();
		request.put("username", user);
		request.put("password", password);

		try {
			String json = webService.webPost("Login", new ArrayList<String>(), request);
			// An empty body counts as a failure. A response with no token, or an empty one, also
			// fails and leaves any earlier token in place.
			if (json.equals("")) return false;

			Map<String, String> response = new Gson().fromJson(json, new StringMapTypeToken().getType());
			String newToken = response == null ? null : response.get("token");
			if (newToken == null || newToken.equals("")) return false;

			token = newToken;
			return true;
		} catch (Exception e) {
			Log.e("SkyNav", "AOPA login failed: " + e.toString());
			return false;
		}
	}

	/**
	 * Never null: any failure gives an empty list. The list can be changed (callers sort it).
	 */
	public static List<AOPARouteSummary> getRoutes() {
		List<AOPARouteSummary> routes = new ArrayList<AOPARouteSummary>();
		if (token == null) return routes;

		try {
			ArrayList<String> args = new ArrayList<String>();
			args.add(token);
			String json = webService.webGet("Routes", args);
			if (!json.equals("")) {
				AOPARouteSummary[] array = new Gson().fromJson(json, AOPARouteSummary[].class);
				// A body of JSON null parses to null and leaves the list empty.
				if (array != null) routes.addAll(Arrays.asList(array));
			}
		} catch (Exception e) {
			Log.e("SkyNav", "AOPA route list failed: " + e.toString());
		}
		return routes;
	}

	/**
	 * Null on any failure.
	 */
	public static AOPARouteDetails getRouteDetails(int id) {
		if (token == null) return null;

		try {
			ArrayList<String> args = new ArrayList<String>();
			args.add(token);
			// The token and then the id become the path parts, as in Routes/{token}/42 for id 42.
			args.add("" + id);
			String json = webService.webGet("Routes", args);
			if (json.equals("")) return null;
			return new Gson().fromJson(json, AOPARouteDetails.class);
		} catch (Exception e) {
			Log.e("SkyNav", "AOPA route details failed: " + e.toString());
			return null;
		}
	}
}
