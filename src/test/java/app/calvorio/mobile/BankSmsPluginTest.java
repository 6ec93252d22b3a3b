/*
 * Exercises the "BankSms" plugin through the Capacitor bridge, driving MainActivity with Harness
 * while seeding or reading BankSmsStore directly. Each test starts an activity and grants or
 * withholds RECEIVE_SMS through Robolectric's shadow application. It then checks what status,
 * setEnabled, pending and ack answer and what they leave behind in the store. Plugin calls and
 * direct store calls share the store, so tests set it up before a call and read it back
 * afterwards.
 */
package app.calvorio.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BankSmsPluginTest {

    /**
     * The application context, the same one the plugin's store works on, so direct store calls
     * here see and change the data the plugin reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private static JSObject enabled(boolean on) {
        JSObject data = new JSObject();
        data.put("enabled", on);
        return data;
    }

    /**
     * Grants RECEIVE_SMS on the shadow application; from then on the plugin's permission checks
     * find it granted and no dialog is needed.
     */
    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS);
    }

    @Test
    public void statusReportsTheForwardingState() throws Exception {
        MainActivity activity = Harness.start();
        grant();
        BankSmsStore.setEnabled(context, true);
        BankSmsStore.add(context, "+98911", "Deposit 1,000", 5);
        // One message kept and one rejected: status counts both as seen and reports the rejected
        // one's sender, reason and preview as rejSender, rejWhy and rejPreview.
        BankSmsStore.noteSeen(context, true, "+98911", null, "Deposit 1,000");
        BankSmsStore.noteSeen(context, false, "+98912", "no-digit", "hello");
        JSObject status = Harness.call(activity, "BankSms", "status", new JSObject());
        assertTrue(status.getBool("granted"));
        assertTrue(status.getBool("enabled"));
        // pending counts the single queued item, seen both noteSeen calls, and kept only the one
        // passed true.
        assertEquals(1, (int) status.getInteger("pending"));
        assertEquals(2, (int) status.getInteger("seen"));
        assertEquals(1, (int) status.getInteger("kept"));
        assertEquals(BankSmsStore.seenAt(context), (long) status.getLong("seenAt"));
        assertEquals("+98912", status.getString("rejSender"));
        assertEquals("no-digit", status.getString("rejWhy"));
        assertEquals("hello", status.getString("rejPreview"));
    }

    @Test
    public void enablingAsksForTheSmsPermission() throws Exception {
        MainActivity activity = Harness.start();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = null;
        // Two rounds, the dialog denying and then granting; request holds the previous round's
        // request, so each round must raise a fresh one.
        for (boolean granted : new boolean[] { false, true }) {
            Harness.Answer answer = Harness.send(activity, "BankSms", "setEnabled", enabled(true)).settle();
            assertNotSame(request, shadow.getLastRequestedPermission());
            request = shadow.getLastRequestedPermission();
            assertArrayEquals(new String[] { Manifest.permission.RECEIVE_SMS }, request.requestedPermissions);
            // The call stays unanswered while the permission dialog is open; settle only lets the
            // plugin thread and the main looper run, it does not wait for an answer.
            assertFalse(answer.answered());
            // The shadow's permission state is set to match the dialog's result before that result
            // is dispatched to the activity.
            if (granted) grant();
            // The answer as the system's permission dialog gives it.
            shadow.internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
                new Intent("android.content.pm.action.REQUEST_PERMISSIONS")
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] { granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED }));
            // The answer and the stored flag both follow the dialog: false after the denial, true
            // after the grant.
            assertEquals(granted, answer.await().data().getBool("enabled"));
            assertEquals(granted, BankSmsStore.enabled(context));
        }
        // Granted already: the answer comes at once.
        Harness.call(activity, "BankSms", "setEnabled", enabled(false));
        assertTrue(Harness.call(activity, "BankSms", "setEnabled", enabled(true)).getBool("enabled"));
        // The same request object as before shows that no new permission request was raised once
        // the permission was held.
        assertSame(request, shadow.getLastRequestedPermission());
    }

    @Test
    public void pendingAndAckWorkTheQueue() throws Exception {
        MainActivity activity = Harness.start();
        grant();
        // With the permission already granted, setEnabled answers at once with enabled true.
        assertTrue(Harness.call(activity, "BankSms", "setEnabled", enabled(true)).getBool("enabled"));
        BankSmsStore.add(context, "+98911", "Deposit 1,000", 11);
        BankSmsStore.add(context, "+98912", "Withdrawal 2,000", 22);

        // pending lists the queue in the order of adding, each item carrying sender, body,
        // receivedAt and an id that ack takes back.
        JSONArray items = Harness.call(activity, "BankSms", "pending", new JSObject()).getJSONArray("items");
        assertEquals(2, items.length());
        assertEquals("+98911", items.getJSONObject(0).getString("sender"));
        assertEquals("Deposit 1,000", items.getJSONObject(0).getString("body"));
        assertEquals(11, items.getJSONObject(0).getLong("receivedAt"));

        JSObject ack = new JSObject();
        // Acknowledging the first id removes only that item, leaving one, the +98912 message now
        // at index 0 of the store's list.
        ack.put("ids", new JSArray().put(items.getJSONObject(0).getString("id")));
        assertEquals(1, (int) Harness.call(activity, "BankSms", "ack", ack).getInteger("pending"));
        assertEquals("+98912", BankSmsStore.list(context).getJSONObject(0).getString("sender"));

        // Turning forwarding off also empties the queue, so the answer reports 0 pending.
        JSObject off = Harness.call(activity, "BankSms", "setEnabled", enabled(false));
        assertFalse(off.getBool("enabled"));
        assertEquals(0, (int) off.getInteger("pending"));
        BankSmsStore.add(context, "+98913", "Deposit 3,000", 33);
        // An item added straight to the store while forwarding is off is not listed by pending.
        assertEquals(0, Harness.call(activity, "BankSms", "pending", new JSObject()).getJSONArray("items").length());
    }
}
