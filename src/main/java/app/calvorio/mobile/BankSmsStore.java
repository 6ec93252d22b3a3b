/*
 * Holds the SMS feature's state in one private preferences file: the enabled flag, a queue of
 * accepted messages stored as one JSON-array string, seen and kept counters, and the last rejected
 * message. The queue is rewritten whole on every change: list parses it, and add and remove read,
 * rebuild and write it back inside the class lock, so the receiver and the plugin don't overwrite
 * each other's changes in this process. Each queued entry gets a random id, which the plugin later
 * returns through idsOf and remove to acknowledge it.
 */
package app.calvorio.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class BankSmsStore {
    private static final String PREFS = "calvorio_bank_sms";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_QUEUE = "queue";
    /**
     * Upper bound on queued entries; add drops the oldest ones to stay within it.
     */
    private static final int MAX = 100;

    private BankSmsStore() {}

    private static SharedPreferences prefs(Context context) {
        // Uses the application context, so callers with an activity or a receiver context share
        // the same file.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean enabled(Context context) {
        return prefs(context).getBoolean(KEY_ENABLED, false);
    }

    static void setEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = prefs(context).edit().putBoolean(KEY_ENABLED, enabled);
        // Turning the feature off discards pending messages but keeps the counters and the
        // rejection details.
        if (!enabled) editor.remove(KEY_QUEUE);
        editor.apply();
    }

    // Counts every SMS the receiver checks (before the accept/reject gate),
    // so when the queue stays empty the user sees whether SMS are reaching us.
    static synchronized void noteSeen(
        Context context, boolean kept, String sender, String why, String body
    ) {
        // The read-increment-write on the counters relies on the method being synchronized, so two
        // messages checked at once don't lose a count.
        SharedPreferences p = prefs(context);
        SharedPreferences.Editor e = p.edit()
            .putInt("seen", p.getInt("seen", 0) + 1)
            .putLong("seenAt", System.currentTimeMillis());
        if (kept) {
            e.putInt("kept", p.getInt("kept", 0) + 1);
        } else {
            // Remember the most recently rejected message for diagnosis.
            // Only the first 60 characters of the whitespace-collapsed body are kept, and none of
            // a message rejected for a secret word.
            String flat = body == null || "secret-word".equals(why) ? "" : body.replaceAll("\\s+", " ").trim();
            // For example, a 200-character flattened body is stored as its first 60 characters.
            String head = flat.length() > 60 ? flat.substring(0, 60) : flat;
            // Null sender or reason is stored as an empty string, which matches the getters'
            // defaults.
            e.putString("rejSender", sender == null ? "" : sender)
                .putString("rejWhy", why == null ? "" : why)
                .putString("rejPreview", head);
        }
        e.apply();
    }

    static String rejectedSender(Context c) {
        return prefs(c).getString("rejSender", "");
    }

    static String rejectedWhy(Context c) {
        return prefs(c).getString("rejWhy", "");
    }

    static String rejectedPreview(Context c) {
        return prefs(c).getString("rejPreview", "");
    }

    static int seen(Context c) {
        return prefs(c).getInt("seen", 0);
    }

    static int kept(Context c) {
        return prefs(c).getInt("kept", 0);
    }

    static long seenAt(Context c) {
        return prefs(c).getLong("seenAt", 0);
    }

    /**
     * A missing or unparseable queue reads as empty, and the next add then replaces the stored
     * value.
     */
    static synchronized JSONArray list(Context context) {
        try {
            String raw = prefs(context).getString(KEY_QUEUE, null);
            return raw == null ? new JSONArray() : new JSONArray(raw);
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    static synchronized void add(Context context, String sender, String body, long receivedAt) {
        try {
            JSONArray current = list(context);
            JSONArray next = new JSONArray();
            // Copies only the newest MAX-1 entries so the new one makes at most MAX; with 100
            // stored, i starts at 1, index 0 is dropped and 99 are kept plus the new item, while
            // with 5 stored, i starts at 0 and all are kept.
            for (int i = Math.max(0, current.length() - MAX + 1); i < current.length(); i++) {
                next.put(current.get(i));
            }
            JSONObject item = new JSONObject();
            // Random UUID that pending() exposes and ack() sends back to identify the entry.
            item.put("id", UUID.randomUUID().toString());
            item.put("sender", sender);
            item.put("body", body);
            item.put("receivedAt", receivedAt);
            next.put(item);
            // Any exception before this line leaves the stored queue as it was.
            prefs(context).edit().putString(KEY_QUEUE, next.toString()).apply();
        } catch (Exception ignored) {}
    }

    static synchronized void remove(Context context, Set<String> ids) {
        try {
            JSONArray current = list(context);
            JSONArray next = new JSONArray();
            for (int i = 0; i < current.length(); i++) {
                JSONObject item = current.getJSONObject(i);
                // Unknown ids are ignored, and duplicate ids in the set make no difference.
                if (!ids.contains(item.optString("id"))) next.put(item);
            }
            prefs(context).edit().putString(KEY_QUEUE, next.toString()).apply();
        } catch (Exception ignored) {}
    }

    static Set<String> idsOf(JSONArray ids) {
        Set<String> out = new HashSet<>();
        if (ids == null) return out;
        // optString stringifies non-string elements, and the set collapses repeats.
        for (int i = 0; i < ids.length(); i++) out.add(ids.optString(i));
        return out;
    }
}
