package app.calvorio.mobile;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;

import java.lang.reflect.Field;

public class MainActivity extends BridgeActivity {

    private boolean quick = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(FavoritesWidgetPlugin.class);
        registerPlugin(BankSmsPlugin.class);
        registerPlugin(AppAccessPlugin.class);
        // A quick-add link (app.calvorio.mobile://quick-add?type=...) opens the
        // app directly on the quick-add screen.
        Uri deepLink = getIntent() == null ? null : getIntent().getData();
        if (
            deepLink != null &&
            "app.calvorio.mobile".equals(deepLink.getScheme()) &&
            "quick-add".equals(deepLink.getHost())
        ) {
            // The start path is injected through the config the Bridge reads,
            // before super.onCreate below constructs the Bridge with it.
            try {
                // Any type other than INCOME opens the OUTCOME screen.
                String type = "INCOME".equals(deepLink.getQueryParameter("type"))
                    ? "INCOME"
                    : "OUTCOME";
                CapConfig defaultConfig = CapConfig.loadDefault(this);
                Field startPath = CapConfig.class.getDeclaredField("startPath");
                startPath.setAccessible(true);
                startPath.set(defaultConfig, "/quick-add?type=" + type);
                this.config = defaultConfig;
                quick = true;
            } catch (Exception ignored) {}
        }
        super.onCreate(savedInstanceState);
        // Hide the WebView's own scrollbars.
        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().setVerticalScrollBarEnabled(false);
            getBridge().getWebView().setHorizontalScrollBarEnabled(false);
            getBridge().getWebView().setOverScrollMode(View.OVER_SCROLL_NEVER);
            getBridge().getWebView().setScrollbarFadingEnabled(true);
            // On API 29+ replace the scrollbar thumb/track drawables with
            // transparent ones so no scrollbar is drawn at all.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                ColorDrawable invisible = new ColorDrawable(Color.TRANSPARENT);
                getBridge().getWebView().setVerticalScrollbarThumbDrawable(invisible);
                getBridge().getWebView().setVerticalScrollbarTrackDrawable(invisible);
                getBridge().getWebView().setHorizontalScrollbarThumbDrawable(invisible);
                getBridge().getWebView().setHorizontalScrollbarTrackDrawable(invisible);
            }
        }
    }

    /** Whether this activity was launched by a quick-add link. */
    boolean startedByQuickAdd() {
        return quick;
    }
}
