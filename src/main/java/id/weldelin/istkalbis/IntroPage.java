/*
 * Shows a welcome page in a WebView, sending the configured client id as a CLIENTID request
 * header. A loading overlay is shown whenever a page starts loading and hidden when it finishes.
 * The close button opens the Main screen and finishes this one.
 */
package id.weldelin.istkalbis;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.Config;

import app.storage.AppDataStore;

import java.util.HashMap;

public class IntroPage extends AppCompatActivity
{
    public Context context = this;
    public WebView webView;
    public View loadingView;
    public Toolbar toolbar;

    public ImageButton closeButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_page);

        // The returned instance is discarded; only the call itself matters here.
        AppDataStore.getInstance(context);

        loadingView = findViewById(R.id.loadingLayout);

        findViewById(R.id.connectionErrorLayout);

        webView = findViewById(R.id.webView);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        closeButton = findViewById(R.id.btnClose);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Finishing after starting Main removes this screen from the back stack, so
                // pressing back in Main does not return here.
                Intent intent = new Intent(context, Main.class);
                startActivity(intent);
                IntroPage.this.finish();
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

                // The overlay follows every page start and finish, so links followed inside the
                // WebView show it as well.
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);

                loadingView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
            {
                super.onReceivedError(view, request, error);
            }
        });


        HashMap<String, String> headers = new HashMap<>();
        // The header holds the string form of Config.CLIENTID; headers passed to loadUrl go with
        // this initial request only, not with later navigations inside the page.
        headers.put("CLIENTID", String.valueOf(Config.CLIENTID));

        webView.loadUrl("https://library-service.example/api/wl/kataSambutan", headers);
    }
}
