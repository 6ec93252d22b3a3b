package app.calvorio.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Starts MainActivity as the system does and calls its plugins as the web front end does. */
final class Harness {

    private Harness() {}

    /** Launches MainActivity from the launcher (link null) or from a VIEW link. */
    static ActivityController<MainActivity> launch(String link) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Intent intent = link == null
            ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Places a widget of the provider on the home screen, as a launcher binds it. */
    static int place(Class<?> provider) {
        Context context = RuntimeEnvironment.getApplication();
        int id = ++widgets;
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(id, new ComponentName(context, provider));
        return id;
    }

    private static int widgets;

    /** Sends a broadcast to the app as the system does and waits for its receivers, async work included. */
    static void broadcast(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric hands an explicit broadcast to every receiver of its action, the system
        // only to the one it names: the others sit this one out.
        List<ShadowApplication.Wrapper> others = new ArrayList<>();
        if (intent.getComponent() == null) intent.setPackage(app.getPackageName());
        else for (ShadowApplication.Wrapper other : shadowOf(app).getRegisteredReceivers()) {
            if (other.intentFilter.matchAction(intent.getAction())
                && !other.broadcastReceiver.getClass().getName().equals(intent.getComponent().getClassName())) {
                others.add(other);
                app.unregisterReceiver(other.broadcastReceiver);
            }
        }
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowApplication.Wrapper other : others) {
            app.registerReceiver(other.broadcastReceiver, other.intentFilter, other.broadcastPermission, null, Context.RECEIVER_EXPORTED);
        }
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(intent)) {
            if (!shadowOf(receiver).wentAsync()) continue;
            ShadowBroadcastPendingResult pending = Shadow.extract(shadowOf(receiver).getOriginalPendingResult());
            pending.getFuture().get(20, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** APPWIDGET_UPDATE for the widget, sent to its provider as the system does. */
    static void update(Class<?> provider, int id) throws Exception {
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setClass(RuntimeEnvironment.getApplication(), provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
    }

    static SharedPreferences widgetPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(FavoritesWidgetProvider.PREFS, Context.MODE_PRIVATE);
    }

    /** The view that the launcher shows for the widget. */
    static View widget(int id) {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id);
    }

    static Bitmap image(int id, int imageId) {
        return ((BitmapDrawable) ((ImageView) widget(id).findViewById(imageId)).getDrawable()).getBitmap();
    }

    /** Taps the view and returns the activity intent that the tap started. */
    static Intent tap(View view) {
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static MainActivity start() {
        return launch(null).get();
    }

    /** The answer of one plugin call made through the bridge. */
    static final class Answer extends MessageHandler {
        private final CountDownLatch done = new CountDownLatch(1);
        private final Bridge bridge;
        private volatile PluginResult success, error;

        Answer(Bridge bridge) {
            super(bridge, bridge.getWebView(), null);
            this.bridge = bridge;
        }

        @Override
        public void sendResponseMessage(PluginCall call, PluginResult successResult, PluginResult errorResult) {
            success = successResult;
            error = errorResult;
            done.countDown();
        }

        /** Waits for the answer, letting the main looper run, and for the plugin method to return. */
        Answer await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10_000;
            while (!done.await(5, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue("no answer", answered());
            return settle();
        }

        /** Waits until the plugin thread has done what it was given, then runs the main looper. */
        Answer settle() throws InterruptedException {
            CountDownLatch returned = new CountDownLatch(1);
            bridge.execute(returned::countDown);
            returned.await(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            return this;
        }

        boolean answered() {
            return done.getCount() == 0;
        }

        JSObject data() throws Exception {
            assertTrue("rejected: " + error, error == null);
            return success == null ? new JSObject() : new JSObject(success.toString());
        }

        String rejection() throws Exception {
            return error == null ? null : new JSObject(error.toString()).getString("message");
        }
    }

    /** Sends the call to the plugin without waiting for its answer. */
    static Answer send(MainActivity activity, String plugin, String method, JSObject data) {
        Bridge bridge = activity.getBridge();
        Answer answer = new Answer(bridge);
        // Each call has its own callback id, as the web front end gives it.
        bridge.callPluginMethod(plugin, method, new PluginCall(answer, plugin, String.valueOf(++calls), method, data));
        return answer;
    }

    private static int calls;

    static JSObject call(MainActivity activity, String plugin, String method, JSObject data) throws Exception {
        return send(activity, plugin, method, data).await().data();
    }
}
