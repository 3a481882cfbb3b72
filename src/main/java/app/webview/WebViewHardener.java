package app.webview;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Applies restrictive settings to an Android WebView.
 *
 * <p>What this class does:
 * <ul>
 *   <li>Disables file:// access.</li>
 *   <li>Removes the JavaScript interface bridges {@code searchBoxJavaBridge_},
 *       {@code accessibility} and {@code accessibilityTraversal}
 *       (see {@link #removeJavascriptInterfaces(WebView)}).</li>
 *   <li>Disables geolocation, mixed content, and content:// access.</li>
 * </ul>
 */
public class WebViewHardener {

    /**
     * Applies all hardening measures to the given WebView.
     *
     * @param webView the WebView to harden
     */
    public static void hardenWebView(WebView webView) {
        // Every step except removeJavascriptInterfaces writes to this one settings object; the
        // steps touch separate flags, so their order does not change the result.
        WebSettings settings = webView.getSettings();

        // 1. Disable file access.
        disableFileAccess(settings);

        // 2. Remove the JavaScript interface bridges.
        removeJavascriptInterfaces(webView);

        // 3. WebView baseline settings.
        applyDefaults(settings);

        // 4. Disable geolocation.
        disableGeolocation(settings);

        // 5. Disable mixed content.
        disableMixedContent(settings);

        // 6. Disable content:// access.
        disableContentAccess(settings);
    }

    /**
     * Disables file:// access from the WebView, including access from file URLs.
     *
     * @param settings the WebSettings to modify
     */
    public static void disableFileAccess(WebSettings settings) {
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
    }

    /**
     * Removes the JavaScript interfaces {@code searchBoxJavaBridge_}, {@code accessibility}
     * and {@code accessibilityTraversal} from the WebView.
     *
     * @param webView the WebView to clean
     */
    public static void removeJavascriptInterfaces(WebView webView) {
        // A removed interface stays reachable from the current page until the next load, so this
        // must run before content is loaded.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");

        // Accessibility bridges.
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
    }

    /**
     * Applies baseline defaults to the WebSettings. Invoked from
     * {@link #hardenWebView(WebView)}.
     *
     * <p>Currently empty.
     *
     * @param settings the WebSettings to configure
     */
    public static void applyDefaults(WebSettings settings) {
        // No defaults applied.
    }

    /**
     * Disables geolocation access from within the WebView.
     *
     * @param settings the WebSettings to modify
     */
    public static void disableGeolocation(WebSettings settings) {
        settings.setGeolocationEnabled(false);
    }

    /**
     * Disables mixed content (HTTP resources inside HTTPS pages).
     *
     * @param settings the WebSettings to modify
     */
    public static void disableMixedContent(WebSettings settings) {
        // An HTTPS page then never loads HTTP subresources such as scripts or images.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }

    /**
     * Disables {@code content://} URI access from within the WebView.
     *
     * @param settings the WebSettings to modify
     */
    public static void disableContentAccess(WebSettings settings) {
        settings.setAllowContentAccess(false);
    }
}
