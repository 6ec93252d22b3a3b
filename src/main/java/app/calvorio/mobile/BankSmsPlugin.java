/*
 * Exposes the bank-SMS queue and its diagnostics to the web layer, and every method answers with a
 * snapshot that state() builds from BankSmsStore's preferences and the current permission grant.
 * Enabling depends on RECEIVE_SMS: when the permission is missing, the call is parked, and
 * smsPermissionResult finishes it by storing an enabled flag that matches the outcome. Callers
 * read queued messages with pending, then pass their ids to ack so the store drops them.
 */
package app.calvorio.mobile;

import android.Manifest;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge for the opt-in bank-SMS forwarding feature (see {@link BankSmsReceiver}
 * and {@link BankSmsStore}).
 *
 * Every outcome is resolved as a plain value, never a {@code PluginCall.reject}.
 *
 * {@code setEnabled(true)} is the only path that calls
 * {@code requestPermissionForAlias}. {@code setEnabled(false)} only clears
 * local state and does not revoke the permission.
 */
@CapacitorPlugin(
    name = "BankSms",
    permissions = {
        @Permission(alias = "sms", strings = { Manifest.permission.RECEIVE_SMS }),
    }
)
public class BankSmsPlugin extends Plugin {

    private static final String ALIAS_SMS = "sms";

    private JSObject state() {
        JSObject out = new JSObject();
        // Permission is read live on every call, so a grant revoked in system settings shows up
        // here straight away.
        boolean granted = getPermissionState(ALIAS_SMS) == PermissionState.GRANTED;
        out.put("granted", granted);
        // Reported as false whenever the permission is missing, even if the stored flag is still
        // true.
        out.put("enabled", granted && BankSmsStore.enabled(getContext()));
        // Counts the raw stored queue without checking the flag, whereas pending() returns nothing
        // while disabled.
        out.put("pending", BankSmsStore.list(getContext()).length());
        out.put("seen", BankSmsStore.seen(getContext()));
        out.put("kept", BankSmsStore.kept(getContext()));
        out.put("seenAt", BankSmsStore.seenAt(getContext()));
        out.put("rejSender", BankSmsStore.rejectedSender(getContext()));
        out.put("rejWhy", BankSmsStore.rejectedWhy(getContext()));
        out.put("rejPreview", BankSmsStore.rejectedPreview(getContext()));
        return out;
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(state());
    }

    @PluginMethod
    public void setEnabled(PluginCall call) {
        // getBoolean's default covers a missing key, and Boolean.TRUE.equals also turns a null
        // value into false, so anything but an explicit true means disable.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        if (!enabled) {
            // Disabling also deletes the stored queue, so messages that were not yet acknowledged
            // are lost.
            BankSmsStore.setEnabled(getContext(), false);
            call.resolve(state());
            return;
        }
        if (getPermissionState(ALIAS_SMS) != PermissionState.GRANTED) {
            // Nothing is resolved here; Capacitor keeps the call and hands it to
            // smsPermissionResult once the user answers.
            requestPermissionForAlias(ALIAS_SMS, call, "smsPermissionResult");
            return;
        }
        BankSmsStore.setEnabled(getContext(), true);
        call.resolve(state());
    }

    @PermissionCallback
    private void smsPermissionResult(PluginCall call) {
        boolean granted = getPermissionState(ALIAS_SMS) == PermissionState.GRANTED;
        // A denial stores false, which also clears the queue, so the flag never stays true without
        // a grant.
        BankSmsStore.setEnabled(getContext(), granted);
        call.resolve(state());
    }

    @PluginMethod
    public void pending(PluginCall call) {
        JSArray out = new JSArray();
        // While disabled this returns an empty items array instead of the stored entries.
        if (BankSmsStore.enabled(getContext())) {
            JSONArray queue = BankSmsStore.list(getContext());
            for (int i = 0; i < queue.length(); i++) {
                // An entry missing any of the four fields is skipped on its own, and the rest of
                // the queue is still returned.
                try {
                    JSONObject item = queue.getJSONObject(i);
                    JSObject row = new JSObject();
                    row.put("id", item.getString("id"));
                    row.put("sender", item.getString("sender"));
                    row.put("body", item.getString("body"));
                    row.put("receivedAt", item.getLong("receivedAt"));
                    out.put(row);
                } catch (JSONException ignored) {}
            }
        }
        JSObject result = new JSObject();
        result.put("items", out);
        call.resolve(result);
    }

    @PluginMethod
    public void ack(PluginCall call) {
        try {
            JSArray arr = call.getArray("ids");
            // Copies the bridge array into an org.json array through its string form; a missing
            // "ids" gives null, which idsOf turns into an empty set, so nothing is removed.
            JSONArray json = arr == null ? null : new JSONArray(arr.toString());
            BankSmsStore.remove(getContext(), BankSmsStore.idsOf(json));
        } catch (JSONException ignored) {}
        // Resolves with fresh state even when parsing failed, so the caller sees the updated
        // pending count.
        call.resolve(state());
    }
}
