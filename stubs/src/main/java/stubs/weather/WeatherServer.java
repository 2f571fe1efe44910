/*
 * Stand-in for the weather service that AlarmActivity asks for the current weather; the real
 * service can't be reached here. It answers GET /data/2.5/weather?lat=..&lon=.. with the current
 * weather of the nearest place in a data file (stubs/weather/places.csv), in the fields that
 * AlarmActivity reads; any other path answers 404. It speaks HTTPS with the JVM's default TLS
 * context: -Djavax.net.ssl.keyStore=stubs/weather/server.p12 (password changeit) gives it a test
 * certificate for the service's host name, which the client trusts through the same file as its
 * javax.net.ssl.trustStore. The JVM setting -Djdk.net.hosts.file=stubs/weather/hosts points the
 * service's host name at this machine.
 * Start it: java -Djavax.net.ssl.keyStore=stubs/weather/server.p12
 *   -Djavax.net.ssl.keyStorePassword=changeit -cp target/classes stubs.weather.WeatherServer
 *   [port] [places.csv]
 */
package stubs.weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class WeatherServer {

    public static HttpServer start(int port, Path placesFile) throws IOException {
        List<String> lines = Files.readAllLines(placesFile, StandardCharsets.UTF_8);
        final String[] columns = lines.get(0).split(",");
        final List<String> places = lines.subList(1, lines.size());
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        try {
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        server.createContext("/", exchange -> {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (!exchange.getRequestURI().getPath().equals("/data/2.5/weather")
                    || !query.containsKey("lat") || !query.containsKey("lon")) {
                reply(exchange, 404, "{\"cod\":\"404\",\"message\":\"Not found\"}");
                return;
            }
            double lat = Double.parseDouble(query.get("lat"));
            double lon = Double.parseDouble(query.get("lon"));
            reply(exchange, 200, json(columns, nearest(places, lat, lon)));
        });
        server.start();
        return server;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) query.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return query;
    }

    /** The columns of the place closest to lat/lon. */
    private static String[] nearest(List<String> places, double lat, double lon) {
        String[] best = null;
        double bestDist = Double.MAX_VALUE;
        for (String line : places) {
            String[] p = line.split(",", -1);
            double dLat = Double.parseDouble(p[1]) - lat;
            double dLon = (Double.parseDouble(p[2]) - lon) * Math.cos(Math.toRadians(lat));
            double dist = dLat * dLat + dLon * dLon;
            if (dist < bestDist) {
                bestDist = dist;
                best = p;
            }
        }
        return best;
    }

    private static String json(String[] columns, String[] row) {
        Map<String, String> v = new HashMap<>();
        for (int i = 0; i < columns.length; i++) v.put(columns[i], row[i]);
        String rain = "";
        if (!v.get("rain_1h").isEmpty()) rain = ",\"rain\":{\"1h\":" + v.get("rain_1h") + "}";
        else if (!v.get("rain_3h").isEmpty()) rain = ",\"rain\":{\"3h\":" + v.get("rain_3h") + "}";
        return "{\"name\":\"" + v.get("name") + "\""
            + ",\"weather\":[{\"description\":\"" + v.get("description") + "\",\"icon\":\"" + v.get("icon") + "\"}]"
            + ",\"main\":{\"temp\":" + v.get("temp_k") + ",\"humidity\":" + v.get("humidity")
            + ",\"pressure\":" + v.get("pressure") + "}"
            + ",\"wind\":{\"speed\":" + v.get("wind_speed") + ",\"deg\":" + v.get("wind_deg") + "}"
            + ",\"clouds\":{\"all\":" + v.get("clouds") + "}" + rain
            + ",\"sys\":{\"sunrise\":" + v.get("sunrise") + ",\"sunset\":" + v.get("sunset") + "}}";
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        Path places = Paths.get(args.length > 1 ? args[1] : "stubs/weather/places.csv");
        start(port, places);
        System.out.println("Weather stand-in listening on 127.0.0.1:" + port);
    }
}
