/*
 * Keeps every placed favorites widget drawn from the dashboard snapshot that FavoritesWidgetPlugin
 * writes into shared preferences. draw reads that snapshot and its refresh time, renders one
 * bitmap per widget at the size the launcher reports, and attaches a tap-to-open intent plus a
 * refresh intent pointing back at this receiver. onUpdate and the refresh action both run
 * WidgetRefresher.refresh on a background thread held open by goAsync, then redraw every widget;
 * onUpdate also draws the stored data first so the widget shows something while that runs.
 */
package app.calvorio.mobile;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Favorites home-screen widget — renders the stored dashboard snapshot into
 * one bitmap and shows it in the widget.
 *
 * The only PendingIntents it creates point at MainActivity (tap the widget to
 * open the app) and at this receiver's own refresh action.
 */
public class FavoritesWidgetProvider extends AppWidgetProvider {

    /**
     * Shared with FavoritesWidgetPlugin, which writes the snapshot and refresh time under these
     * keys.
     */
    static final String PREFS = "calvorio_widget";
    static final String KEY_SNAPSHOT = "snapshot";
    static final String KEY_REFRESHED_AT = "refreshedAt";
    /**
     * Delivered only through the explicit intent built by refreshIntent, and checked in onReceive.
     */
    static final String ACTION_REFRESH = "app.calvorio.mobile.WIDGET_REFRESH";

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        draw(context, manager, widgetIds);
        // goAsync keeps the broadcast alive after onUpdate returns; finish in the finally block
        // releases it even if the refresh throws.
        final PendingResult pending = goAsync();
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                WidgetRefresher.refresh(app);
                // Redraws all placed widgets, not just widgetIds, so each one picks up the
                // refreshed data.
                refreshAll(app);
            } finally {
                pending.finish();
            }
        }).start();
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int widgetId, Bundle newOptions) {
        // A resize only redraws the affected widget from stored data; no refresh is started.
        draw(context, manager, new int[] { widgetId });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive routes the standard widget broadcasts to onUpdate and the other
        // callbacks, and only the custom refresh action continues past the next line.
        super.onReceive(context, intent);
        if (!ACTION_REFRESH.equals(intent.getAction())) return;
        final PendingResult pending = goAsync();
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                WidgetRefresher.refresh(app);
                refreshAll(app);
            } finally {
                pending.finish();
            }
        }).start();
    }

    static void refreshAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, FavoritesWidgetProvider.class));
        // With no widgets placed there is nothing to draw.
        if (ids.length > 0) draw(context, manager, ids);
    }

    private static void draw(Context context, AppWidgetManager manager, int[] widgetIds) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A missing or unparseable snapshot stays null, and WidgetRenderer receives it as null.
        JSONObject snapshot = null;
        String raw = prefs.getString(KEY_SNAPSHOT, null);
        if (raw != null) {
            try {
                snapshot = new JSONObject(raw);
            } catch (Exception ignored) {}
        }
        long refreshedAt = prefs.getLong(KEY_REFRESHED_AT, 0);
        // Persian is the default both without a snapshot and when the "fa" key is absent.
        boolean fa = snapshot == null || snapshot.optBoolean("fa", true);
        // A refreshedAt of 0 means no refresh time was ever stored, so no clock text is shown.
        String timeText = refreshedAt == 0 ? "" : clock(refreshedAt, fa);

        for (int widgetId : widgetIds) {
            Bundle options = manager.getAppWidgetOptions(widgetId);
            Configuration config = context.getResources().getConfiguration();
            boolean landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
            // Landscape uses the reported maximum width and minimum height, portrait the minimum
            // width and maximum height.
            int widthDp = options.getInt(
                landscape ? AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH : AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH,
                0
            );
            int heightDp = options.getInt(
                landscape ? AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT : AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT,
                0
            );
            // Fallbacks if the launcher didn't report sizes.
            if (widthDp <= 0) widthDp = 320;
            // Without these fallbacks a zero size would reach the renderer; for example, missing
            // options give 320x300 dp.
            if (heightDp <= 0) heightDp = 300;

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_favorites);
            Bitmap bitmap = WidgetRenderer.render(
                context,
                snapshot,
                refreshedAt,
                timeText,
                widthDp,
                heightDp
            );
            views.setImageViewBitmap(R.id.widget_image, bitmap);

            // RemoteViews can't intercept a tap on part of an image, so the
            // layout has a refresh target on both sides and only the one
            // matching the card's language direction is shown.
            views.setViewVisibility(R.id.widget_refresh_left, fa ? View.VISIBLE : View.GONE);
            views.setViewVisibility(R.id.widget_refresh_right, fa ? View.GONE : View.VISIBLE);
            // Request code 1 keeps this broadcast apart from the open intent's code 0, and
            // FLAG_UPDATE_CURRENT lets every widget reuse one PendingIntent.
            PendingIntent refresh = PendingIntent.getBroadcast(
                context, 1, refreshIntent(context), pendingFlags()
            );
            views.setOnClickPendingIntent(R.id.widget_refresh_left, refresh);
            views.setOnClickPendingIntent(R.id.widget_refresh_right, refresh);

            Intent open = new Intent(context, MainActivity.class);
            // NEW_TASK is needed to start an activity from a non-activity context, and SINGLE_TOP
            // reuses the activity if it is already on top.
            open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent openPending = PendingIntent.getActivity(
                context, 0, open, pendingFlags()
            );
            views.setOnClickPendingIntent(R.id.widget_image, openPending);

            // Each widget gets its own RemoteViews because the bitmap depends on that widget's
            // size.
            manager.updateAppWidget(widgetId, views);
        }
    }

    private static Intent refreshIntent(Context context) {
        Intent intent = new Intent(context, FavoritesWidgetProvider.class);
        intent.setAction(ACTION_REFRESH);
        return intent;
    }

    private static int pendingFlags() {
        return PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
    }

    // Formats HH:mm, using Persian digits when fa is set.
    private static String clock(long millis, boolean fa) {
        // Locale.US makes sure the formatter emits ASCII digits, so the loop below can map them.
        String hhmm = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(millis));
        if (!fa) return hhmm;
        StringBuilder out = new StringBuilder();
        for (char ch : hhmm.toCharArray()) {
            // Offsets each ASCII digit into the Unicode block starting at U+06F0, so "09:45"
            // becomes "۰۹:۴۵" and the colon is left as is.
            out.append(ch >= '0' && ch <= '9' ? (char) ('\u06F0' + (ch - '0')) : ch);
        }
        return out.toString();
    }
}
