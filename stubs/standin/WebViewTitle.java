package standin;

import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stands in for the web engine's page title, which Robolectric's WebView gives as the page's
 * address: the runner, which plays the web engine, sets the loaded page's {@code <title>} here, and
 * getTitle gives it, as a browser does (the address while the page has none). Registered for all
 * tests in robolectric.properties.
 */
@Implements(WebView.class)
public class WebViewTitle extends ShadowWebView {
    public String title;

    @Implementation
    protected String getTitle() {
        return title != null ? title : super.getTitle();
    }
}
