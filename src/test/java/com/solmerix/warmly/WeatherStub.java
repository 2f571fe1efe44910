package com.solmerix.warmly;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Paths;

import stubs.weather.WeatherServer;

/** Runs the weather service stand-in on 127.0.0.1:443, where the hosts file sends its host name. */
final class WeatherStub {
	private static HttpServer server;

	static void start() throws IOException {
		if (server == null) server = WeatherServer.start(443, Paths.get("stubs/weather/places.csv"));
	}

	static void stop() {
		server.stop(0);
		server = null;
	}
}
