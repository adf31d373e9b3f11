package com.mediatek.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the weather service: an HTTP server on 127.0.0.1 that answers
 * GET /weather?city=NAME&unit=c|f from a data file of cities (lines "city,condition,celsius"),
 * converting to Fahrenheit when asked, and 404 with an error for a city it doesn't hold.
 */
public class WeatherServiceStandIn {
    private final HttpServer server;
    private final Map<String, String[]> cities = new HashMap<String, String[]>();

    public WeatherServiceStandIn(File dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile.toPath())) {
            String[] fields = line.split(",");
            cities.put(fields[0], fields);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/weather", this::answer);
        server.start();
    }

    /** The address to give the weather controller. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/weather";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        String[] city = cities.get(query.get("city"));
        String body;
        int status = 200;
        if (city == null) {
            status = 404;
            body = "{\"error\": \"unknown city\"}";
        } else {
            int celsius = Integer.parseInt(city[2]);
            boolean fahrenheit = "f".equals(query.get("unit"));
            long temperature = fahrenheit ? Math.round(celsius * 9 / 5.0 + 32) : celsius;
            body = "{\"city\": \"" + city[0] + "\", \"condition\": \"" + city[1] + "\", \"temperature\": "
                    + temperature + ", \"unit\": \"" + (fahrenheit ? "F" : "C") + "\"}";
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
