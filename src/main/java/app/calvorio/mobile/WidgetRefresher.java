/*
 * Updates the stored widget snapshot in place with fresh market quotes. refresh reads the snapshot
 * and indexes its items by code. It then pages through the prices endpoint until every item is
 * quoted and a USD to IRR rate is known. Each quoted item's amount, unit and change are formatted
 * through number, and the snapshot is written back. The indexed item objects are the same ones
 * inside snap, so editing them edits what gets saved. Any failure returns false and leaves the
 * stored snapshot as it was.
 */
package app.calvorio.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Refreshes the stored widget snapshot with prices from the market API. */
final class WidgetRefresher {
    /**
     * At most 6 pages of 100 rows are read, so no more than 600 quotes are scanned. The timeout
     * applies to connect and read separately.
     */
    private static final int PAGE_SIZE = 100, MAX_PAGES = 6, TIMEOUT_MS = 10000;
    private WidgetRefresher() {}

    /**
     * Returns true only when at least one item got a quote and the snapshot was saved.
     */
    static boolean refresh(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(FavoritesWidgetProvider.PREFS, Context.MODE_PRIVATE);
        String raw = prefs.getString(FavoritesWidgetProvider.KEY_SNAPSHOT, null);
        if (raw == null) return false;
        try {
            JSONObject snap = new JSONObject(raw);
            String api = snap.optString("apiUrl", "");
            JSONArray items = snap.optJSONArray("items");
            if (api.isEmpty() || items == null || items.length() == 0) return false;
            boolean fa = snap.optBoolean("fa", true);
            String tomanUnit = snap.optString("tomanUnit", "");
            String dollarUnit = snap.optString("dollarUnit", "");
            Map<String, JSONObject> targets = new HashMap<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null || item.optString("code", "").isEmpty()) continue;
                // With duplicate codes the later item wins, and the earlier one keeps its old
                // values.
                targets.put(item.getString("code"), item);
            }
            if (targets.isEmpty()) return false;
            Map<String, JSONObject> quotes = new HashMap<>();
            BigDecimal usdIrr = null;
            // Starting at the maximum lets the first page always load. After that, the response's
            // total stops paging: total 250 allows pages 1 to 3 and breaks at page 4, since 300 >=
            // 250.
            int total = Integer.MAX_VALUE;
            // Paging also stops early once every target is quoted and the rate has been found.
            for (int page = 1; page <= MAX_PAGES && (quotes.size() < targets.size() || usdIrr == null); page++) {
                if ((page - 1) * PAGE_SIZE >= total) break;
                JSONObject body = get(api + "/v1/market/prices?defaultOnly=true&page=" + page + "&pageSize=" + PAGE_SIZE);
                JSONObject data = body.optJSONObject("data");
                if (data == null) break;
                // A response without total gives 0, which ends paging after this page.
                total = data.optInt("total", 0);
                JSONArray pageItems = data.optJSONArray("items");
                if (pageItems == null) break;
                for (int i = 0; i < pageItems.length(); i++) {
                    JSONObject q = pageItems.optJSONObject(i);
                    if (q == null) continue;
                    String code = q.optString("instrumentCode", "");
                    // The USD quote in IRR serves as the rate for USD-quoted rows.
                    if ("USD".equals(code) && !q.isNull("price") && "IRR".equals(q.optString("quoteCurrency", "IRR"))) {
                        // A missing quoteCurrency counts as IRR here, and a later USD row
                        // overwrites an earlier one.
                        usdIrr = new BigDecimal(q.getString("price"));
                    }
                    // Rows without a price are skipped, so such an item keeps its previous amount.
                    if (targets.containsKey(code) && !q.isNull("price")) quotes.put(code, q);
                }
            }
            if (quotes.isEmpty()) return false;
            for (Map.Entry<String, JSONObject> e : quotes.entrySet()) {
                JSONObject item = targets.get(e.getKey());
                JSONObject q = e.getValue();
                BigDecimal price = new BigDecimal(q.getString("price"));
                // A quote currency of USD marks the price as dollars. Anything else, including a
                // missing field, is treated as Rial.
                boolean isUsd = "USD".equals(q.optString("quoteCurrency", "IRR"));
                if (isUsd && usdIrr == null) {
                    // Without a USD to IRR rate the USD price is shown as is.
                    String value = number(price, 2, fa);
                    if (!fa) value = "$" + value;
                    item.put("amount", value); item.put("unit", fa ? dollarUnit : "");
                } else {
                    if (isUsd) price = price.multiply(usdIrr);
                    // Rial to Toman, with fewer decimals for larger values.
                    BigDecimal toman = price.divide(BigDecimal.TEN);
                    // The scale is 4 below 1 Toman, 2 below 100 and 0 otherwise. So 12345 Rial
                    // becomes 1234.5 and rounds HALF_UP to 1235, while 5 Rial becomes 0.5000 and
                    // then 0.5.
                    int scale = toman.abs().compareTo(BigDecimal.ONE) < 0 ? 4
                        : toman.abs().compareTo(BigDecimal.valueOf(100)) < 0 ? 2 : 0;
                    // stripTrailingZeros can leave a negative scale: 1200 becomes 1.2E+3 with
                    // scale -3. The Math.max(0, ...) below turns that into 0 decimals, which
                    // prints 1200.
                    BigDecimal normalized = toman.setScale(scale, RoundingMode.HALF_UP).stripTrailingZeros();
                    item.put("amount", number(normalized, Math.max(0, normalized.scale()), fa));
                    item.put("unit", tomanUnit);
                }
                if (!q.isNull("changePercent")) {
                    BigDecimal change = new BigDecimal(q.getString("changePercent"));
                    // A zero change gets a plus sign, and dir stores the sign as -1, 0 or 1.
                    item.put("change", (change.signum() < 0 ? "-" : "+") + number(change.abs(), 2, fa) + (fa ? "٪" : "%"));
                    item.put("dir", change.signum());
                }
            }
            // The write-back happens only here, after all items are updated, together with the
            // refresh time. apply saves asynchronously.
            prefs.edit().putString(FavoritesWidgetProvider.KEY_SNAPSHOT, snap.toString())
                .putLong(FavoritesWidgetProvider.KEY_REFRESHED_AT, System.currentTimeMillis()).apply();
            return true;
        } catch (Exception ignored) { return false; }
    }

    private static JSONObject get(String address) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        try {
            c.setConnectTimeout(TIMEOUT_MS); c.setReadTimeout(TIMEOUT_MS);
            c.setRequestProperty("Accept", "application/json");
            // Any status other than 200 throws, and the caller's catch turns that into false.
            if (c.getResponseCode() != 200) throw new Exception("HTTP " + c.getResponseCode());
            StringBuilder body = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
                // Lines are joined without separators, which does not affect the JSON parse.
                for (String line; (line = r.readLine()) != null;) body.append(line);
            }
            return new JSONObject(body.toString());
        } finally { c.disconnect(); }
    }

    /**
     * Rounds to the given decimals HALF_UP and groups the whole part in threes. For fa it also
     * swaps in the Arabic separators and Persian digits. For example, 1234567.891 with 2 decimals
     * gives 1,234,567.89.
     */
    static String number(BigDecimal value, int decimals, boolean fa) {
        String s = value.setScale(decimals, RoundingMode.HALF_UP).toPlainString();
        boolean neg = s.startsWith("-"); if (neg) s = s.substring(1);
        int dot = s.indexOf('.'); String whole = dot >= 0 ? s.substring(0, dot) : s;
        String frac = dot >= 0 ? s.substring(dot + 1) : "";
        StringBuilder grouped = new StringBuilder();
        for (int i = 0; i < whole.length(); i++) {
            // A separator goes before digit i whenever the number of digits left is a multiple of
            // three, so 1234 gets one after the 1.
            if (i > 0 && (whole.length() - i) % 3 == 0) grouped.append(fa ? '٬' : ',');
            grouped.append(whole.charAt(i));
        }
        s = (neg ? "-" : "") + grouped + (frac.isEmpty() ? "" : (fa ? "٫" : ".") + frac);
        if (!fa) return s;
        // ASCII digits to Extended Arabic-Indic (Persian) digits.
        StringBuilder out = new StringBuilder();
        // Adding 1728 moves '0' (48) to U+06F0 (1776), and each following digit likewise.
        for (char ch : s.toCharArray()) out.append(ch >= '0' && ch <= '9' ? (char)(ch + 1728) : ch);
        return out.toString();
    }
}
