package app.calvorio.mobile;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/**
 * Bridge that lets the WebView hand the home-screen widget a dashboard
 * snapshot (one JSON string). The widget only displays what the WebView
 * passes here — this plugin never fetches anything.
 */
@CapacitorPlugin(name = "FavoritesWidget")
public class FavoritesWidgetPlugin extends Plugin {

    private ComponentName provider() {
        return new ComponentName(getContext(), FavoritesWidgetProvider.class);
    }

    @PluginMethod
    public void update(PluginCall call) {
        String json = call.getString("json");
        if (json == null) {
            call.reject("json is required");
            return;
        }
        SharedPreferences prefs = getContext().getSharedPreferences(
            FavoritesWidgetProvider.PREFS,
            Context.MODE_PRIVATE
        );
        // Only redraw the quick-add widgets when something they draw
        // (language / theme) actually changed.
        String previous = prefs.getString(FavoritesWidgetProvider.KEY_SNAPSHOT, null);
        prefs.edit()
            .putString(FavoritesWidgetProvider.KEY_SNAPSHOT, json)
            .putLong(FavoritesWidgetProvider.KEY_REFRESHED_AT, System.currentTimeMillis())
            .apply();
        FavoritesWidgetProvider.refreshAll(getContext());
        if (lookChanged(previous, json)) {
            QuickAddWidgetProvider.refreshAll(getContext());
        }
        call.resolve();
    }

    private static boolean lookChanged(String previous, String next) {
        if (previous == null) return true;
        try {
            JSONObject before = new JSONObject(previous);
            JSONObject after = new JSONObject(next);
            return (
                before.optBoolean("fa", true) != after.optBoolean("fa", true) ||
                before.optBoolean("dark", true) != after.optBoolean("dark", true)
            );
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Whether the launcher supports pinning a widget from within the app and
     * how many of these widgets are already placed.
     */
    @PluginMethod
    public void status(PluginCall call) {
        AppWidgetManager manager = AppWidgetManager.getInstance(getContext());
        JSObject out = new JSObject();
        out.put("canPin", manager.isRequestPinAppWidgetSupported());
        out.put("count", manager.getAppWidgetIds(provider()).length);
        call.resolve(out);
    }

    /**
     * Asks the launcher to pin the widget. "requested" only reports that the
     * launcher accepted the request, not that the widget was placed.
     */
    @PluginMethod
    public void pin(PluginCall call) {
        AppWidgetManager manager = AppWidgetManager.getInstance(getContext());
        boolean requested =
            manager.isRequestPinAppWidgetSupported() &&
            manager.requestPinAppWidget(provider(), null, null);
        JSObject out = new JSObject();
        out.put("requested", requested);
        call.resolve(out);
    }

    /**
     * Closes the app (finish + remove task) only when it was launched by the
     * quick-add link; otherwise it does nothing. "closed" reports which case applied.
     */
    @PluginMethod
    public void closeQuick(PluginCall call) {
        Activity activity = getActivity();
        boolean quickAdd = activity instanceof MainActivity
            && ((MainActivity) activity).startedByQuickAdd();
        JSObject out = new JSObject();
        out.put("closed", quickAdd);
        call.resolve(out);
        if (quickAdd) activity.runOnUiThread(activity::finishAndRemoveTask);
    }
}
