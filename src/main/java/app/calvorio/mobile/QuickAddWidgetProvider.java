/*
 * Keeps every placed quick-add widget drawn from the stored snapshot and wires its touch areas to
 * the main activity. Updates, resizes and an app update all lead to draw. Draw parses the snapshot
 * once, then for each widget renders one bitmap at its current size and attaches two deep-link
 * intents, one for payment and one for receipt. refreshAll redraws every placed instance on
 * demand.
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
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONObject;

/** Quick-add widget: rendered surface plus four activity targets. */
public class QuickAddWidgetProvider extends AppWidgetProvider {
    @Override public void onReceive(Context ctx, Intent intent) {
        super.onReceive(ctx, intent);
        // An app update redraws all instances from the stored snapshot.
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) refreshAll(ctx);
    }
    @Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) { draw(ctx, mgr, ids); }
    /**
     * A resize redraws only the resized instance.
     */
    @Override public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr, int id, Bundle o) {
        draw(ctx, mgr, new int[] { id });
    }
    static void refreshAll(Context ctx) {
        final AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        final int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, QuickAddWidgetProvider.class));
        // Nothing is drawn when no instance is placed.
        if (ids.length > 0) draw(ctx, mgr, ids);
    }

    private static void draw(Context ctx, AppWidgetManager mgr, int[] ids) {
        final SharedPreferences prefs = ctx.getSharedPreferences(FavoritesWidgetProvider.PREFS, Context.MODE_PRIVATE);
        JSONObject snap = null;
        try {
            final String raw = prefs.getString(FavoritesWidgetProvider.KEY_SNAPSHOT, null);
            if (raw != null) snap = new JSONObject(raw);
        } catch (Exception ignored) {}
        final boolean fa = snap == null || snap.optBoolean("fa", true);
        for (int id : ids) {
            final Bundle opts = mgr.getAppWidgetOptions(id);
            final boolean land = ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            // Widget options give sizes in dp. Landscape takes the max width and min height, and
            // portrait takes the min width and max height.
            int wDp = opts.getInt(land ? AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH : AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
            int hDp = opts.getInt(land ? AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT : AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
            // Missing sizes fall back to 320 x 72 dp.
            if (wDp <= 0) wDp = 320;
            if (hDp <= 0) hDp = 72;
            final RemoteViews out = new RemoteViews(ctx.getPackageName(), R.layout.widget_quick_add);
            out.setImageViewBitmap(R.id.quick_image, QuickAddRenderer.render(ctx, snap, wDp, hDp));
            // Only the hot-zone pair matching the layout direction is visible.
            out.setViewVisibility(R.id.quick_left_0, fa ? View.VISIBLE : View.GONE);
            out.setViewVisibility(R.id.quick_left_1, fa ? View.VISIBLE : View.GONE);
            out.setViewVisibility(R.id.quick_right_0, fa ? View.GONE : View.VISIBLE);
            out.setViewVisibility(R.id.quick_right_1, fa ? View.GONE : View.VISIBLE);
            // Distinct request codes and data URIs keep the two PendingIntents separate.
            // FLAG_UPDATE_CURRENT refreshes an existing one, and FLAG_IMMUTABLE is required by
            // recent Android versions.
            final PendingIntent paymentPi = open(ctx, "OUTCOME", 21);
            final PendingIntent receiptPi = open(ctx, "INCOME", 22);
            // Each action is attached to both its RTL and LTR hot zone, so it works whichever pair
            // is visible.
            out.setOnClickPendingIntent(R.id.quick_left_0, paymentPi);
            out.setOnClickPendingIntent(R.id.quick_right_0, paymentPi);
            out.setOnClickPendingIntent(R.id.quick_left_1, receiptPi);
            out.setOnClickPendingIntent(R.id.quick_right_1, receiptPi);
            // A tap on the bitmap itself also opens the payment flow.
            out.setOnClickPendingIntent(R.id.quick_image, paymentPi);
            mgr.updateAppWidget(id, out);
        }
    }

    private static PendingIntent open(Context ctx, String direction, int request) {
        // The type query parameter carries OUTCOME or INCOME to the activity. NEW_TASK is needed
        // when starting an activity from a widget context, and CLEAR_TASK starts it fresh.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("app.calvorio.mobile://quick-add?type="+direction));
        i.setClass(ctx, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return PendingIntent.getActivity(ctx, request, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
