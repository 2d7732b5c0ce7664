/*
 * Activity that hosts one WebView, configures it for a mobile page and loads a fixed trending page
 * of a short-video site. configureWebView must run before loadUrl so the settings, the replaced
 * user-agent string and both clients apply to the first load. SSL certificate errors are put to
 * the user in a dialog, and each loaded resource URL is written to the log.
 */
package info.video.diload;

import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.afollestad.materialdialogs.MaterialDialog;

import info.video.diload.util.log.Logger;

public class WebActivity extends AppCompatActivity {

    private WebView webView;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        webView = findViewById(R.id.webView);
        configureWebView();
        // This load comes after configureWebView, so the custom user agent and the WebViewClient
        // already apply to this first request.
        webView.loadUrl("https://www.tiktok.com/en/trending");
    }

    public void configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // The default user agent is logged before it is replaced, so the log shows what this
        // WebView would otherwise send.
        Logger.log("USERAGENT",settings.getUserAgentString());
        // Each request from this WebView sends this fixed mobile browser string in place of the
        // default.
        settings.setUserAgentString("Mozilla/5.0 (Linux; U; Android 5.0.2; zh-cn; X900 Build/CBXCNOP5500912251S) AppleWebKit/533.1 (KHTML, like Gecko)Version/4.0 MQQBrowser/5.4 TBS/025489 Mobile Safari/533.1 V1_AND_SQ_6.0.0_300_YYB_D QQ/6.0.0.2605 NetType/WIFI WebP/0.3.0 Pixel/1440");

        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        //自适应屏幕
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // With setUseWideViewPort below, overview mode zooms out so a page declaring a wide
        // viewport fits the screen width.
        settings.setLoadWithOverviewMode(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(true);
        settings.setLoadWithOverviewMode(true);
        // LOAD_NO_CACHE sends every load to the network and ignores cached copies.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // From Android 5.0 on, mixed content is blocked by default. Compatibility mode lets a
            // secure page load some insecure resources, such as images.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        settings.setUseWideViewPort(true);
        webView.setWebChromeClient(new WebChromeClient() {
                               @Override
                               public void onProgressChanged(WebView view, int newProgress) {
                                   super.onProgressChanged(view, newProgress);
                               }
                           });

        webView.setWebViewClient(new WebViewClient() {
            @Override
                                     public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                                         // The load stays paused until the user chooses. Continue
                                         // calls proceed despite the certificate error, and cancel
                                         // stops the load.
                                         new MaterialDialog.Builder(view.getContext())
                                                 .content("SSL链接不安全, 是否继续加载？")
                                                 .positiveText("继续")
                                                 .onPositive((dialog, which) -> {
                                                     handler.proceed();
                                                 })
                                                 .negativeText("取消")
                                                 .onNegative((dialog, which) -> {
                                                     handler.cancel();
                                                 })
                                                 .show();
                                     }

                                     @Override
                                     public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                         // The default implementation also returns false, so in
                                         // both branches the WebView loads the URL itself instead
                                         // of handing it to another app.
                                         if(url.startsWith("intent") || url.startsWith("youku")){
                                             return false;
                                         } else {
                                             return super.shouldOverrideUrlLoading(view, url);
                                         }
                                     }

                                     @Override
                                     public void onLoadResource(WebView view, String url) {
                                         super.onLoadResource(view, url);
                                         // Called for each sub-resource, images and scripts
                                         // included. The URL is logged at info level under tag a.
                                         Log.i("a", "onLoadResource:" + url);
                                     }
                                 });
    }

}
