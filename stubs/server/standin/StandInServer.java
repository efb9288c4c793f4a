package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.realtimeforecast.weather.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the web services the app calls (forecast, geocoding, IP geolocation): a small HTTP
 * server on the JDK's com.sun.net.httpserver, listening on 127.0.0.1 at the port of the app's
 * base address (string resource server_base_url). Endpoints, relative to that address:
 * <ul>
 * <li>{@code forecast?lat=&lng=}: the forecast of {@link Forecast};</li>
 * <li>{@code geocode/search?address=}: places of places.csv whose name contains the text;</li>
 * <li>{@code geocode/reverse?latlng=lat,lng}: the place nearest to the coordinates;</li>
 * <li>{@code ip}: the place of the caller's address ({@link Places#forAddress}).</li>
 * </ul>
 * Geocoding replies are {"results": [{formatted_address, address_components, geometry.location}]}
 * (read as models.Location.ResultSearch and models.CurrentLocation.CurrentLocation), the IP lookup
 * {city, country, country_code, latitude, longitude} (models.LocationNetwork); anything else
 * answers 404.
 */
public final class StandInServer {

    private static boolean started;

    /**
     * Starts the server once per process (later calls do nothing). If another process holds the
     * port (the tests of another checkout), that one answers until it ends; this one keeps trying
     * to take the port over in the background.
     */
    public static synchronized void start() throws IOException {
        if (started) {
            return;
        }
        started = true;
        int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.server_base_url)).getPort();
        try {
            listen(port);
        } catch (BindException busy) {
            Thread retry = new Thread(() -> {
                while (true) {
                    try {
                        Thread.sleep(100);
                        listen(port);
                        return;
                    } catch (IOException | InterruptedException stillBusy) {
                        // the other process still holds the port
                    }
                }
            });
            retry.setDaemon(true);
            retry.start();
        }
    }

    private static void listen(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/", StandInServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/forecast") && query.containsKey("lat") && query.containsKey("lng")) {
                body = Forecast.at(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lng")),
                        System.currentTimeMillis() / 1000).toString();
            } else if (path.equals("/geocode/search") && query.containsKey("address")) {
                body = geocode(Places.search(query.get("address"))).toString();
            } else if (path.equals("/geocode/reverse") && query.containsKey("latlng")) {
                String[] latLng = query.get("latlng").split(",");
                body = geocode(List.of(Places.nearest(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])))).toString();
            } else if (path.equals("/ip")) {
                body = ipLookup(Places.forAddress(exchange.getRemoteAddress().getAddress())).toString();
            } else {
                status = 404;
                body = "{\"error\":\"not found\"}";
            }
        } catch (RuntimeException bad) {
            status = 400;
            body = "{\"error\":\"bad request\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static JsonObject geocode(List<Places.Place> places) {
        JsonArray results = new JsonArray();
        for (Places.Place p : places) {
            JsonArray components = new JsonArray();
            components.add(component(p.name, p.name, "locality"));
            components.add(component(p.region, p.region, "administrative_area_level_1"));
            components.add(component(p.country, p.countryCode, "country"));
            JsonObject location = new JsonObject();
            location.addProperty("lat", p.lat);
            location.addProperty("lng", p.lng);
            JsonObject geometry = new JsonObject();
            geometry.add("location", location);
            JsonObject result = new JsonObject();
            result.addProperty("formatted_address", p.formatted());
            result.add("address_components", components);
            result.add("geometry", geometry);
            results.add(result);
        }
        JsonObject json = new JsonObject();
        json.add("results", results);
        return json;
    }

    private static JsonObject component(String longName, String shortName, String type) {
        JsonArray types = new JsonArray();
        types.add(type);
        types.add("political");
        JsonObject component = new JsonObject();
        component.addProperty("long_name", longName);
        component.addProperty("short_name", shortName);
        component.add("types", types);
        return component;
    }

    private static JsonObject ipLookup(Places.Place p) {
        JsonObject json = new JsonObject();
        json.addProperty("city", p.name);
        json.addProperty("country", p.country);
        json.addProperty("country_code", p.countryCode);
        json.addProperty("latitude", p.lat);
        json.addProperty("longitude", p.lng);
        return json;
    }

    private StandInServer() {
    }
}
