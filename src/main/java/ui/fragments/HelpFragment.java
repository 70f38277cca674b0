/*
 * Shows help pages in a WebView: the online help page is loaded first, and any load error switches
 * the WebView to the help pages bundled in the app's assets. The view is inflated once and cached,
 * so the page loads only when the view is first created.
 */
package ui.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elmebex.mimhr.R;

public class HelpFragment extends MihrFragment {

    View view;
    private static final String TAG = HelpFragment.class.getSimpleName();

    private static final String HELP_OFFLINE_PATH = "file:///android_asset/help_offline/index.html";
    /**
     * Loaded first on every new view; an error falls back to HELP_OFFLINE_PATH.
     */
    private static final String HELP_ONLINE_URL = "https://api.helpdesk.example/push/message?type=5&language=en";
    public static HelpFragment newInstance() {
        return new HelpFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (this.view == null) {
            // Inflation and loading run only while no view is cached, so returning to this
            // fragment keeps the page already loaded.
            this.view = inflater.inflate(R.layout.fragment_help, container, false);
            final WebView helpWebView = (WebView) this.view.findViewById(R.id.web_view);
            helpWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon)
                {
                    // The view is disabled while the page loads and enabled again when it
                    // finishes, blocking taps on a half-loaded page.
                    helpWebView.setEnabled(false);
                }
                @Override
                public void onPageFinished(WebView view, String url)
                {
                    helpWebView.setEnabled(true);
                }

                // Every error reported here, whatever its code, loads the bundled copy.
                @Override
                public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                    // fall back to the bundled help pages
                    helpWebView.loadUrl(HELP_OFFLINE_PATH);
                }
            });
            helpWebView.loadUrl(HELP_ONLINE_URL);
        }
        return this.view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public String getTitle() {
        return getString(R.string.help);
    }
}
