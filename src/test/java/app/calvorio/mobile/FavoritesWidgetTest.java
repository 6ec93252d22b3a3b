/*
 * Tests the "FavoritesWidget" plugin and FavoritesWidgetProvider with native graphics, so the
 * drawn bitmaps can be checked pixel by pixel. The plugin's update stores the web front end's JSON
 * snapshot and a refresh time in FavoritesWidgetProvider.PREFS and redraws both placed widget
 * kinds. The provider draws from that same snapshot when it gets APPWIDGET_UPDATE. status and pin
 * report the launcher's pinning support and the number of placed favourites widgets. Pixel checks
 * turn dp into pixels by dividing bitmap size by the widget's nominal size.
 */
package app.calvorio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavoritesWidgetTest {

    /**
     * A snapshot fragment without braces, spliced in after the fa and dark fields.
     */
    private static final String ITEMS =
        "\"title\":\"Favorites\",\"items\":[{\"code\":\"GOLD\",\"name\":\"Gold\",\"amount\":\"1,235\",\"change\":\"-1.23%\",\"dir\":-1}]";

    private static JSObject json(String json) {
        JSObject data = new JSObject();
        data.put("json", json);
        return data;
    }

    @Test
    public void updateStoresTheSnapshotAndRedrawsTheWidgets() throws Exception {
        MainActivity activity = Harness.start();
        int favorites = Harness.place(FavoritesWidgetProvider.class);
        // Both widget kinds are placed so the test can see update redraw each of them.
        int quick = Harness.place(QuickAddWidgetProvider.class);

        long before = System.currentTimeMillis();
        String first = "{\"fa\":true,\"dark\":true," + ITEMS + "}";
        Harness.call(activity, "FavoritesWidget", "update", json(first));
        // The json string is stored exactly as given, and refreshedAt is set to the current time.
        assertEquals(first, Harness.widgetPrefs().getString("snapshot", null));
        assertTrue(Harness.widgetPrefs().getLong("refreshedAt", 0) >= before);
        assertNotNull(Harness.image(favorites, R.id.widget_image));
        assertEquals(View.VISIBLE, Harness.widget(favorites).findViewById(R.id.widget_refresh_left).getVisibility());
        // With fa true the refresh control shows on the left and its right-hand twin is hidden.
        assertEquals(View.GONE, Harness.widget(favorites).findViewById(R.id.widget_refresh_right).getVisibility());
        // Kept for identity checks: a different Bitmap object later means the quick-add widget was
        // redrawn.
        Bitmap quickFirst = Harness.image(quick, R.id.quick_image);

        // The same language and theme: the quick-add widget is left as it is.
        Harness.call(activity, "FavoritesWidget", "update", json("{\"fa\":true,\"dark\":true,\"title\":\"Other\"}"));
        // Only the title changed, so the same bitmap shows the quick-add widget was not redrawn.
        assertSame(quickFirst, Harness.image(quick, R.id.quick_image));

        Harness.call(activity, "FavoritesWidget", "update", json("{\"fa\":false,\"dark\":true}"));
        assertEquals(View.GONE, Harness.widget(favorites).findViewById(R.id.widget_refresh_left).getVisibility());
        // Switching fa to false moves the refresh control to the right and redraws the quick-add
        // surface.
        assertEquals(View.VISIBLE, Harness.widget(favorites).findViewById(R.id.widget_refresh_right).getVisibility());
        Bitmap quickLtr = Harness.image(quick, R.id.quick_image);
        assertNotSame(quickFirst, quickLtr);

        Harness.call(activity, "FavoritesWidget", "update", json("{\"fa\":false,\"dark\":false}"));
        // A theme change alone, dark to light, also redraws the quick-add widget.
        assertNotSame(quickLtr, Harness.image(quick, R.id.quick_image));

        Harness.Answer missing = Harness.send(activity, "FavoritesWidget", "update", new JSObject()).await();
        // A call without json is rejected with this message rather than answered.
        assertEquals("json is required", missing.rejection());
    }

    @Test
    public void statusAndPinFollowTheLauncher() throws Exception {
        MainActivity activity = Harness.start();
        Harness.place(FavoritesWidgetProvider.class);
        Harness.place(FavoritesWidgetProvider.class);
        // Two favourites widgets and one quick-add: count reports only the favourites, 2.
        Harness.place(QuickAddWidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        for (boolean supported : new boolean[] { false, true }) {
            // Pinning support comes from the shadow manager; canPin and pin's requested both
            // follow it.
            shadowOf(manager).setRequestPinAppWidgetSupported(supported);
            JSObject status = Harness.call(activity, "FavoritesWidget", "status", new JSObject());
            assertEquals(supported, status.getBool("canPin"));
            assertEquals(2, (int) status.getInteger("count"));
            assertEquals(supported, Harness.call(activity, "FavoritesWidget", "pin", new JSObject()).getBool("requested"));
        }
        // The launcher placed the pinned widget.
        assertEquals(3, (int) Harness.call(activity, "FavoritesWidget", "status", new JSObject()).getInteger("count"));
    }

    @Test
    public void appWidgetUpdateDrawsTheCardInItsTheme() throws Exception {
        // Dark from a stored snapshot; with none stored the card is still drawn, light.
        for (String snapshot : new String[] { "{\"dark\":true,\"items\":[]}", null }) {
            // Storing null removes the key, so the second round runs with no snapshot at all.
            Harness.widgetPrefs().edit().putString("snapshot", snapshot).commit();
            int id = Harness.place(FavoritesWidgetProvider.class);
            Harness.update(FavoritesWidgetProvider.class, id);

            // Default size 320 x 300 dp; between the header and the grid there is only card.
            Bitmap card = Harness.image(id, R.id.widget_image);
            // d is pixels per dp from the default 320 dp width; (160, 50) dp is mid-width, below
            // the header.
            float d = card.getWidth() / 320f;
            // The dark snapshot must give the dark background, no snapshot the light one.
            int background = snapshot == null ? 0xFFEFF4FE : 0xFF0B1020;
            assertEquals(background, card.getPixel(Math.round(160 * d), Math.round(50 * d)));
            assertEquals(View.VISIBLE, Harness.widget(id).findViewById(R.id.widget_refresh_left).getVisibility());

            Intent open = Harness.tap(Harness.widget(id).findViewById(R.id.widget_image));
            assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
            // Tapping the card opens MainActivity plainly, not with a VIEW link as the quick-add
            // zones do.
            assertFalse(Intent.ACTION_VIEW.equals(open.getAction()));
        }
    }

    @Test
    public void aShortWidgetStillShowsTheWholeSecondRow() throws Exception {
        Harness.widgetPrefs().edit().putString("snapshot",
            "{\"dark\":true,\"items\":[{\"name\":\"A\"},{\"name\":\"B\"},{\"name\":\"C\"},{\"name\":\"D\"}]}").commit();
        int id = Harness.place(FavoritesWidgetProvider.class);
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 320);
        // A minimum width of 320 dp and a maximum height of 130 dp make a short two-row widget; d
        // comes from the height this time.
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 130);
        AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()).updateAppWidgetOptions(id, size);
        Harness.update(FavoritesWidgetProvider.class, id);

        // A two-row widget of 130 dp: the second row of cards ends above the bottom edge.
        Bitmap card = Harness.image(id, R.id.widget_image);
        float d = card.getHeight() / 130f;
        assertEquals(0xFF0F172A, card.getPixel(Math.round(100 * d), Math.round(112 * d)));
        // At 112 dp the pixel is still card, at 127 dp it is background, so the second row ends
        // between the two.
        assertEquals(0xFF0B1020, card.getPixel(Math.round(100 * d), Math.round(127 * d)));
    }
}
