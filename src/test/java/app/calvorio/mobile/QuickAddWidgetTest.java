/*
 * Tests how QuickAddWidgetProvider draws its surface and wires its tap zones. Each widget is drawn
 * from the snapshot in the shared widget preferences, and that snapshot's fa flag mirrors the
 * layout. For fa the add tile sits at the right edge and the left zones are shown; otherwise the
 * reverse. Every zone and the image itself open MainActivity with a quick-add VIEW link, and a
 * package-replaced broadcast redraws widgets already placed.
 */
package app.calvorio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickAddWidgetTest {

    /**
     * The opaque tile colour expected beside the plus sign.
     */
    private static final int TILE = 0xFF0046FF;

    private static void snapshot(boolean fa) {
        // The snapshot sets only the language and the theme.
        Harness.widgetPrefs().edit().putString("snapshot", "{\"fa\":" + fa + ",\"dark\":true}").commit();
    }

    @Test
    public void updateDrawsTheSurfaceAndWiresTheQuickAddLinks() throws Exception {
        for (boolean fa : new boolean[] { true, false }) {
            snapshot(fa);
            int id = Harness.place(QuickAddWidgetProvider.class);
            Harness.update(QuickAddWidgetProvider.class, id);

            // Default size 320 x 72 dp: the add tile hugs the right edge for fa, the left one otherwise.
            assertTile(Harness.image(id, R.id.quick_image), fa);

            View root = Harness.widget(id);
            int[] left = { R.id.quick_left_0, R.id.quick_left_1 }, right = { R.id.quick_right_0, R.id.quick_right_1 };
            // On either side, zone 0 opens the pay (OUTCOME) link and zone 1 the receive (INCOME)
            // link.
            for (int zone : fa ? left : right) assertEquals(View.VISIBLE, root.findViewById(zone).getVisibility());
            for (int zone : fa ? right : left) assertEquals(View.GONE, root.findViewById(zone).getVisibility());

            String pay = "app.calvorio.mobile://quick-add?type=OUTCOME", receive = "app.calvorio.mobile://quick-add?type=INCOME";
            for (int zone : new int[] { R.id.quick_left_0, R.id.quick_right_0 }) assertLink(pay, Harness.tap(root.findViewById(zone)));
            for (int zone : new int[] { R.id.quick_left_1, R.id.quick_right_1 }) assertLink(receive, Harness.tap(root.findViewById(zone)));
            // Tapping the image itself opens the pay link.
            assertLink(pay, Harness.tap(root.findViewById(R.id.quick_image)));
        }
    }

    @Test
    public void packageReplacedRedrawsPlacedWidgetsFromTheSnapshot() throws Exception {
        int id = Harness.place(QuickAddWidgetProvider.class);
        // A placed widget has no view until its provider draws it.
        assertNull(Harness.widget(id));
        snapshot(false);
        // The package-replaced broadcast alone draws the widget from the stored snapshot: fa
        // false, so the right-hand zones show.
        Harness.broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNotNull(Harness.widget(id));
        assertTile(Harness.image(id, R.id.quick_image), false);
        assertEquals(View.VISIBLE, Harness.widget(id).findViewById(R.id.quick_right_0).getVisibility());
    }

    /** A point of the tile beside its plus sign, and the same point mirrored. */
    private static void assertTile(Bitmap surface, boolean fa) {
        float d = surface.getWidth() / 320f;
        // 46 dp down, the tile is sampled at 298 dp of 320 for fa and at 42 dp otherwise; the
        // mirrored point must not match, which proves the side.
        int y = Math.round(46 * d), tile = Math.round((fa ? 298 : 42) * d), mirrored = Math.round((fa ? 42 : 298) * d);
        assertEquals(TILE, surface.getPixel(tile, y));
        assertNotEquals(TILE, surface.getPixel(mirrored, y));
    }

    private static void assertLink(String link, Intent started) {
        assertNotNull(started);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(link, started.getDataString());
    }
}
