// Stand-in for the government air-quality servers that MonAQI reads (Hong Kong's AQHI page and
// Taiwan's AQI JSON feed), written for this project's tests and start command. It serves, on a
// loopback port, the readings of a file in the structure the app parses.
package dataserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves /hk (the AQHI distribution page) and /tw (the AQI array) from a readings file, read again
 * at every request. Each line of the file is one station, fields separated by ';':
 * <pre>
 * HK; Central/Western; AQHI=3; NO2=40; O3=30; SO2=3; CO=50; PM10=35; PM2.5=20
 * TW; 臺北市; 士林; AQI=55; Pollutant=細懸浮微粒; PM10=30; PM2.5=18; CO=0.4; NO2=12; O3=30; SO2=2.1
 * </pre>
 * HK lines name the station as the page does; TW lines give the county and the site as the feed
 * does, and any field of the feed. Blank lines and lines starting with # are skipped. Both answers
 * are stamped with the current hour in GMT+8.
 */
public final class DataServer {
    private static final String[] HK_CELLS = {"NO2", "O3", "SO2", "CO", "PM10", "PM2.5", "AQHI"};
    private static final List<String> ROADSIDE = Arrays.asList("Causeway Bay", "Central", "Mong Kok");

    private final File readings;
    private final HttpServer server;

    private DataServer(File readings, int port) throws IOException {
        this.readings = readings;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/hk", exchange -> answer(exchange, "text/html", hkPage()));
        server.createContext("/tw", exchange -> answer(exchange, "application/json", twArray()));
        server.start();
    }

    /** Starts the server on the loopback port given, or on a free one for 0. */
    public static DataServer start(File readings, int port) throws IOException {
        return new DataServer(readings, port);
    }

    public String hkUrl() {
        return base() + "/hk";
    }

    public String twUrl() {
        return base() + "/tw";
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, String type, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String hour() {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:00", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return format.format(new Date());
    }

    /** The lines of the country given, each as its leading names and its name=value fields. */
    private List<Map<String, String>> stations(String country, int names) throws IOException {
        final List<Map<String, String>> stations = new ArrayList<>();
        for (String line : Files.readAllLines(readings.toPath(), StandardCharsets.UTF_8)) {
            final String[] fields = line.split(";");
            if (line.trim().startsWith("#") || fields.length <= names || !fields[0].trim().equals(country)) continue;
            final Map<String, String> station = new LinkedHashMap<>();
            for (int i = 1; i < fields.length; i++) {
                final String field = fields[i].trim();
                final int equals = field.indexOf('=');
                if (i <= names) station.put("name" + i, field);
                else if (equals > 0) station.put(field.substring(0, equals).trim(), field.substring(equals + 1).trim());
            }
            stations.add(station);
        }
        return stations;
    }

    private String hkPage() throws IOException {
        final StringBuilder general = new StringBuilder(), roadside = new StringBuilder();
        for (Map<String, String> station : stations("HK", 1)) {
            final StringBuilder row = ROADSIDE.contains(station.get("name1")) ? roadside : general;
            row.append("<tr><td>").append(station.get("name1")).append("</td>");
            for (String cell : HK_CELLS) row.append("<td>").append(station.getOrDefault(cell, "")).append("</td>");
            row.append("</tr>\n");
        }
        return "<html><body>\n<div id=\"distribution_Eng\">\n<p>(At " + hour() + ")</p>\n"
                + table("tblDistribution_g", "General Stations", general) + table("tblDistribution_r", "Roadside Stations", roadside)
                + "</div>\n</body></html>\n";
    }

    private static String table(String id, String title, StringBuilder rows) {
        return "<table id=\"" + id + "\">\n<tr><th colspan=\"8\"><strong>" + title + "</strong></th></tr>\n"
                + "<tr><th>Station</th><th>NO2</th><th>O3</th><th>SO2</th><th>CO</th><th>PM10</th><th>PM2.5</th><th>AQHI</th></tr>\n"
                + rows + "</table>\n";
    }

    private String twArray() throws IOException {
        final JSONArray array = new JSONArray();
        try {
            for (Map<String, String> station : stations("TW", 2)) {
                final JSONObject entry = new JSONObject();
                entry.put("County", station.remove("name1"));
                entry.put("SiteName", station.remove("name2"));
                for (Map.Entry<String, String> field : station.entrySet()) entry.put(field.getKey(), field.getValue());
                entry.put("PublishTime", hour());
                array.put(entry);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return array.toString();
    }

    /** Runs on its own: DataServer READINGS_FILE [PORT]. */
    public static void main(String[] args) throws IOException {
        final DataServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("HK: " + server.hkUrl());
        System.out.println("TW: " + server.twUrl());
    }
}
