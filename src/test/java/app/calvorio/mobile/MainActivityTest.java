/*
 * Checks what MainActivity sets up when Harness launches it: the bridge with its three plugins, a
 * WebView without scroll bars or overscroll, and a start path taken from a quick-add link.
 * startedByQuickAdd records whether the launch came from such a link. The FavoritesWidget plugin's
 * closeQuick finishes the activity only in that case.
 */
package app.calvorio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsTheBridgeWithThePlugins() {
        MainActivity activity = Harness.start();
        assertNotNull(activity.getBridge());
        for (String plugin : new String[] { "FavoritesWidget", "BankSms", "AppAccess" }) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        WebView web = activity.getBridge().getWebView();
        assertFalse(web.isVerticalScrollBarEnabled());
        assertFalse(web.isHorizontalScrollBarEnabled());
        // The WebView shows no scroll bars and no overscroll effect.
        assertEquals(View.OVER_SCROLL_NEVER, web.getOverScrollMode());
        assertFalse(activity.startedByQuickAdd());
    }

    @Test
    public void quickAddLinkStartsOnTheQuickAddScreen() {
        MainActivity income = Harness.launch("app.calvorio.mobile://quick-add?type=INCOME").get();
        // The link's path and query become the bridge's start path, so the web app opens straight
        // on the quick-add screen.
        assertEquals("/quick-add?type=INCOME", income.getBridge().getConfig().getStartPath());
        assertTrue(income.getBridge().getAppUrl().endsWith("/quick-add?type=INCOME"));
        assertTrue(income.startedByQuickAdd());

        MainActivity other = Harness.launch("app.calvorio.mobile://quick-add?type=PAY").get();
        // The type PAY is started as OUTCOME.
        assertEquals("/quick-add?type=OUTCOME", other.getBridge().getConfig().getStartPath());
    }

    @Test
    public void closeQuickFinishesOnlyAQuickAddLaunch() throws Exception {
        MainActivity quick = Harness.launch("app.calvorio.mobile://quick-add?type=INCOME").get();
        // A quick-add launch answers closed true and the activity finishes.
        assertTrue(Harness.call(quick, "FavoritesWidget", "closeQuick", new JSObject()).getBool("closed"));
        assertTrue(quick.isFinishing());

        MainActivity plain = Harness.start();
        // A launcher start answers closed false and keeps running.
        assertFalse(Harness.call(plain, "FavoritesWidget", "closeQuick", new JSObject()).getBool("closed"));
        assertFalse(plain.isFinishing());
    }
}
