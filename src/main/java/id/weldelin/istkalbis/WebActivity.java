/*
 * Shows a web page inside the app. The address arrives in the "url" string extra, which
 * TransactionDetails fills with a payment redirect address. initWebView enables JavaScript, DOM
 * storage and zoom. It installs a client that keeps navigation inside this WebView and toggles the
 * loading overlay around each page load, then loads the address. The up arrow closes the activity.
 */
package id.weldelin.istkalbis;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class WebActivity extends AppCompatActivity {

    private String url;
    private WebView webView;
    private View loadingLayout, errorLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_activity);

        // The address comes only from the "url" extra set by the launching intent.
        url = this.getIntent().getStringExtra("url");
        Log.d("WL", url);
        // The WebView is configured and starts loading before the action bar is adjusted.
        initWebView();

        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initWebView() {
        webView = findViewById(R.id.webView);
        loadingLayout = findViewById(R.id.loadingLayout);
        errorLayout = findViewById(R.id.connectionErrorLayout);

        webView.getSettings().setLoadsImagesAutomatically(true);
        // JavaScript and DOM storage are enabled for pages whose scripts use them.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // File URLs cannot read other file URLs, while general file and content access stay on.
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom works through the built-in controls, and their on-screen buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        //Client webview
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                // Returning false lets this WebView load the link itself instead of handing it to
                // another app. The request overload below does the same.
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                request.getUrl();
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // sembunyikan loading dialog
                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // tampilkan loading dialog
                loadingLayout.setVisibility(View.VISIBLE);
                // Each new page load clears any error layout left from before.
                errorLayout.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });

        //Client Chrome webview
        webView.setWebChromeClient(new WebChromeClient(){

        });
        //load url/ alamat website
        webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }
}
