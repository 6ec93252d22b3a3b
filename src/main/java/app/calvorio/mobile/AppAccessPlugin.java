package app.calvorio.mobile;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Bridge registered under the name the WebView looks for ("AppAccess");
 * the WebView calls none of its methods yet.
 */
@CapacitorPlugin(name = "AppAccess")
public class AppAccessPlugin extends Plugin {}
