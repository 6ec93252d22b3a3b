/*
 * Tests the refresh path. An ACTION_REFRESH broadcast to FavoritesWidgetProvider makes
 * WidgetRefresher fetch quotes from the snapshot's apiUrl and rewrite item amounts, units and
 * changes in the stored snapshot. It also stamps refreshedAt and redraws the widgets.
 * MarketPricesStub serves quote rows of code, price, currency and change from a temporary file,
 * and a failing or unreachable server must leave the snapshot and the timestamp as they were.
 * number is checked on its own for grouping, rounding and Persian digits.
 */
package app.calvorio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import market.MarketPricesStub;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetRefreshTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The stub serving the quotes; filler rows push those after the first onto page 2. */
    private HttpServer stub(String first, String... onPageTwo) throws Exception {
        // The first quote plus 99 filler rows make 100 rows, so the quotes after them can only be
        // reached by reading further pages.
        StringBuilder quotes = new StringBuilder(first).append('\n');
        for (int i = 1; i < 100; i++) quotes.append("FILL").append(i).append(",1,IRR,\n");
        for (String quote : onPageTwo) quotes.append(quote).append('\n');
        Path file = folder.newFile().toPath();
        Files.write(file, quotes.toString().getBytes(StandardCharsets.UTF_8));
        return MarketPricesStub.start(file, 0);
    }

    private static String snapshot(String apiUrl, boolean fa) {
        // Units are T for Toman and D for dollars; NONE has no quote and DOGE a quote with an
        // empty price, and each carries an amount that must survive.
        return "{\"fa\":" + fa + ",\"apiUrl\":\"" + apiUrl + "\",\"tomanUnit\":\"T\",\"dollarUnit\":\"D\",\"items\":["
            + "{\"code\":\"GOLD\"},{\"code\":\"BTC\"},{\"code\":\"NONE\",\"amount\":\"9\"},{\"code\":\"DOGE\",\"amount\":\"7\"}]}";
    }

    private static void refresh() throws Exception {
        // Sent explicitly to the provider, so Harness.broadcast keeps other receivers of the
        // action out of it.
        Harness.broadcast(new Intent(FavoritesWidgetProvider.ACTION_REFRESH)
            .setClass(RuntimeEnvironment.getApplication(), FavoritesWidgetProvider.class));
    }

    private static JSONObject item(int index) throws Exception {
        return new JSONObject(Harness.widgetPrefs().getString("snapshot", null)).getJSONArray("items").getJSONObject(index);
    }

    private static void assertItem(JSONObject item, String amount, String unit, String change, int dir) {
        assertEquals(amount, item.optString("amount"));
        assertEquals(unit, item.optString("unit"));
        assertEquals(change, item.optString("change"));
        assertEquals(dir, item.optInt("dir"));
    }

    @Test
    public void refreshTapSavesFreshQuotesAndRedraws() throws Exception {
        HttpServer server = stub("GOLD,12345,IRR,-1.234", "USD,600000,IRR,0.5", "BTC,2.5,USD,0", "DOGE,,IRR,3");
        try {
            String api = "http://127.0.0.1:" + server.getAddress().getPort();
            for (boolean fa : new boolean[] { false, true }) {
                int widget = Harness.place(FavoritesWidgetProvider.class);
                // refreshedAt is reset to 0 so that a non-zero value afterwards proves the refresh
                // wrote it.
                Harness.widgetPrefs().edit().putString("snapshot", snapshot(api, fa)).putLong("refreshedAt", 0).commit();
                refresh();
                assertNotNull(Harness.widget(widget));
                // 12345 Rial = 1234.5 Toman; 2.5 USD x 600000 = 150000 Toman; an item without a price keeps its amount.
                if (fa) {
                    // Persian output uses Persian digits, ٬ for grouping, ٫ for the decimal point
                    // and ٪ for percent.
                    assertItem(item(0), "۱٬۲۳۵", "T", "-۱٫۲۳٪", -1);
                    assertItem(item(1), "۱۵۰٬۰۰۰", "T", "+۰٫۰۰٪", 0);
                } else {
                    // GOLD: 12345 ÷ 10 = 1234.5 Toman rounds to 1,235; its change of −1.234 gives
                    // −1.23% and dir −1. BTC's change of 0 gives +0.00% and dir 0.
                    assertItem(item(0), "1,235", "T", "-1.23%", -1);
                    assertItem(item(1), "150,000", "T", "+0.00%", 0);
                }
                assertEquals("9", item(2).optString("amount"));
                // DOGE has a quote row but no price, so its amount stays 7.
                assertEquals("7", item(3).optString("amount"));
                assertNotEquals(0, Harness.widgetPrefs().getLong("refreshedAt", 0));
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void usdQuoteWithoutARateIsShownInDollars() throws Exception {
        // No USD row is served, so there is no rate to turn dollars into Toman.
        HttpServer server = stub("BTC,2.5,USD,");
        try {
            String api = "http://127.0.0.1:" + server.getAddress().getPort();
            for (boolean fa : new boolean[] { false, true }) {
                Harness.widgetPrefs().edit().putString("snapshot", snapshot(api, fa)).commit();
                refresh();
                // Without a rate the price stays in dollars with two decimals: "$2.50" with no
                // unit in English, Persian digits with the D unit for fa.
                assertEquals(fa ? "۲٫۵۰" : "$2.50", item(1).optString("amount"));
                assertEquals(fa ? "D" : "", item(1).optString("unit"));
                // The empty change field leaves the item without a change key.
                assertFalse(item(1).has("change"));
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failedFetchLeavesTheSnapshotAsItWas() throws Exception {
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            // This server answers every request with 500 and no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        HttpServer down = stub("GOLD,12345,IRR,1");
        // Started and then stopped at once, so its port refuses connections.
        down.stop(0);
        try {
            for (HttpServer server : new HttpServer[] { failing, down }) {
                String before = snapshot("http://127.0.0.1:" + server.getAddress().getPort(), false);
                // refreshedAt is removed so that its absence afterwards shows nothing was written.
                Harness.widgetPrefs().edit().putString("snapshot", before).remove("refreshedAt").commit();
                refresh();
                assertEquals(before, Harness.widgetPrefs().getString("snapshot", null));
                assertFalse(Harness.widgetPrefs().contains("refreshedAt"));
            }
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void numberGroupsRoundsAndLocalizes() {
        assertEquals("1,234,567.89", WidgetRefresher.number(new BigDecimal("1234567.891"), 2, false));
        // 0.125 becomes 0.13 and −1234.5 becomes −1,235, so halves round away from zero.
        assertEquals("0.13", WidgetRefresher.number(new BigDecimal("0.125"), 2, false));
        assertEquals("-1,235", WidgetRefresher.number(new BigDecimal("-1234.5"), 0, false));
        assertEquals("123", WidgetRefresher.number(new BigDecimal("123"), 0, false));
        // The same value as the first case, with Persian digits and separators.
        assertEquals("۱٬۲۳۴٬۵۶۷٫۸۹", WidgetRefresher.number(new BigDecimal("1234567.891"), 2, true));
    }
}
