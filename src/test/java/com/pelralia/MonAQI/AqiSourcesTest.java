/*
 * Serves a HK HTML page and a TW JSON array from a loopback HttpServer, and points the app at them
 * through the monaqi.hk.url and monaqi.tw.url system properties. It checks how FavoriteItem turns
 * those answers into readings and levels. The handlers read the static hkPage and twArray fields
 * on each request, so a case swaps them before each read. Every FavoriteItem made is collected and
 * released after the case. The file also checks RegionEntry.sortAndDedupe and the nearest-station
 * lookup.
 */
package com.pelralia.MonAQI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.location.Location;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The HK page and the TW array become readings; incomplete answers give none; the station lists; the nearest station. */
@RunWith(RobolectricTestRunner.class)
public class AqiSourcesTest {
    /**
     * Bodies the handlers send; each case sets them before its reads, because every request reads
     * the current value.
     */
    private static String hkPage, twArray;
    private final java.util.List<FavoriteItem> items = new java.util.ArrayList<>();

    /** Drops each item's source, so that the shared station tables start empty for the next case. */
    @org.junit.After
    public void release() {
        for (FavoriteItem item : items) item.disconnectSession();
    }

    @BeforeClass
    public static void serve() throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/hk", exchange -> { send(exchange, hkPage); });
        server.createContext("/tw", exchange -> { send(exchange, twArray); });
        server.start();
        // The system properties carry the loopback URLs, one path per source, to the code that
        // fetches readings.
        System.setProperty("monaqi.hk.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/hk");
        System.setProperty("monaqi.tw.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/tw");
    }

    private static void send(com.sun.net.httpserver.HttpExchange exchange, String body) throws java.io.IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Always answers 200 with the exact byte length, so any missing reading in these cases
        // comes from the content, not the status.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * Gives the current hour in GMT+8 as "yyyy-MM-dd HH:00". Stamping the served data with it is
     * what lets isUpToDate report true below.
     */
    private static String hour() {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:00", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return format.format(new Date());
    }

    /**
     * Builds a page with the marker div, an "(At hour)" line and one General row: the station name
     * followed by seven numbers. The first six become NO2, O3, SO2, CO, PM10 and PM2.5, and the
     * last, 8, becomes the AQHI.
     */
    private static String page(String marker, String station) {
        return "<html><div id=\"" + marker + "\"><p>(At " + hour() + ")</p>"
                + "<table id=\"tblDistribution_g\"><tr><th><strong>General</strong></th></tr>\n<tr><th>Station</th></tr>\n"
                + "<tr><td>" + station + "</td><td>31</td><td>45</td><td>2</td><td>41</td><td>28</td><td>15</td><td>8</td></tr>\n</table>"
                + "<table id=\"tblDistribution_r\"><tr><th><strong>Roadside</strong></th></tr>\n</table></div></html>";
    }

    /**
     * Builds a one-element array for the TW source; publishTime is spliced in as the last field,
     * or passed empty to build an entry without PublishTime.
     */
    private static String array(String publishTime) {
        return "[{\"County\":\"臺北市\",\"SiteName\":\"士林\",\"AQI\":\"160\",\"Pollutant\":\"臭氧\",\"PM10\":\"70\",\"PM2.5\":\"38\","
                + "\"CO\":\"0.6\",\"NO2\":\"22\",\"O3\":\"95\",\"SO2\":\"3.1\",\"WindDirec\":\"90\",\"WindSpeed\":\"2\"" + publishTime + "}]";
    }

    private FavoriteItem read(int country, String district, String site) {
        final FavoriteItem item = new FavoriteItem(RuntimeEnvironment.getApplication(), "AppService_Action", country, district, site);
        // The checks right after rely on the reading being parsed by the time dispatch returns.
        item.dispatch(Boolean.TRUE);
        items.add(item);
        return item;
    }

    @Test
    public void pageAndArrayBecomeReadings() {
        hkPage = page("distribution_Eng", "Sha Tin");
        twArray = array(",\"PublishTime\":\"" + hour() + "\"");
        // District NewTerritories with site ShaTin matches the page row named "Sha Tin".
        final FavoriteItem hk = read(1, "NewTerritories", "ShaTin");
        final AirQualityReading shaTin = hk.getReading();
        assertEquals(8, shaTin.aqi);
        assertArrayEquals(new float[] {31, 45, 2, 41, 28, 15}, new float[] {shaTin.no2, shaTin.o3, shaTin.so2, shaTin.co, shaTin.pm10, shaTin.pm25}, 0);
        // An AQHI of 8 gives level index 3, with these four colours and R.string.HK_AQI3_Level.
        assertEquals(3, hk.getLevelIndex());
        assertArrayEquals(new int[] {0xFF40241A, 0xFF6D4C41, 0xFF000000, 0xBBFFFFFF}, hk.getColors());
        assertEquals(R.string.HK_AQI3_Level, hk.getLevelRes());
        assertEquals(true, hk.isUpToDate());

        final FavoriteItem tw = read(2, "TaipeiCity", "Shilin");
        final AirQualityReading shilin = tw.getReading();
        assertEquals(160, shilin.aqi);
        // The entry's Pollutant value maps to R.string.Details_O3Legend, and an AQI of 160 gives
        // level index 3 on the TW side.
        assertEquals(R.string.Details_O3Legend, shilin.pollutant);
        assertEquals(3, tw.getLevelIndex());
        assertEquals(0xFF9B0000, tw.getColors()[0]);
    }

    @Test
    public void incompleteAnswersGiveNoReading() {
        // Three ways to miss: the page lacks the distribution_Eng marker, the row name "Shatin"
        // does not match "Sha Tin", and the TW entry has no PublishTime. Each gives a null
        // reading.
        hkPage = page("distribution_Chi", "Sha Tin");
        assertNull(read(1, "NewTerritories", "ShaTin").getReading());
        hkPage = page("distribution_Eng", "Shatin");
        assertNull(read(1, "NewTerritories", "ShaTin").getReading());
        twArray = array("");
        assertNull(read(2, "TaipeiCity", "Shilin").getReading());
    }

    @Test
    public void anEntryWithoutKeySortsFirstAndIsDropped() {
        final java.util.List<RegionEntry> sites = new java.util.ArrayList<>();
        for (String site : new String[] {"TaiPo", "Released", "ShaTin", "TaiPo"})
            sites.add(new Station(1, "NewTerritories", site, 0, 0));
        // Clearing the keys of the "Released" entry leaves it keyless. sortAndDedupe sorts it
        // first and drops it, then keeps one of the two TaiPo entries, leaving 2 of the 4 entries,
        // sorted by key.
        sites.get(1).clearKeys();
        RegionEntry.sortAndDedupe(sites);
        assertEquals(2, sites.size());
        assertEquals("1_NewTerritories_ShaTin 1_NewTerritories_TaiPo", sites.get(0).getKey() + " " + sites.get(1).getKey());
    }

    @Test
    public void nearestStationInEachCountry() {
        final Application app = RuntimeEnvironment.getApplication();
        final Location place = new Location("gps");
        place.setLatitude(22.4500);
        place.setLongitude(114.1700);
        // Country -1 with a null district and site starts the item with no station, which
        // locateStation then picks by distance from the place.
        final FavoriteItem here = new FavoriteItem(app, "AppService_Action", -1, null, null);
        items.add(here);
        // With a null code, the lookup finds the HK station Tai Po for this place; the second
        // lookup passes "TW".
        here.locateStation(null, place);
        assertEquals("Tai Po", here.getSiteLabel());
        assertEquals("New Territories, Hong Kong", here.getDistrictDescription());

        place.setLatitude(25.0600);
        place.setLongitude(121.5300);
        final FavoriteItem there = new FavoriteItem(app, "AppService_Action", -1, null, null);
        items.add(there);
        there.locateStation("TW", place);
        assertEquals("Zhongshan", there.getSiteLabel());
    }
}
