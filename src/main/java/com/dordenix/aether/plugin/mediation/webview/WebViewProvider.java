/*
 * Shows each placement's web page in a full-screen popup. initWithData must run first, because it
 * keeps the Activity that every later step dereferences. preload builds a WebViewData on the UI
 * thread, which holds a configured WebView inside an inflated frame with a close button and a
 * popup window, then loads the configured URL and reports preload success when the page finishes
 * or failure on a load error. start shows the stored popup. stop, reached from the caller, the
 * close button or the page's script bridge, tears the popup down and reports the stop. Links to a
 * host other than the configured page's host are handed to an ACTION_VIEW intent instead of
 * loading in place.
 */
package com.dordenix.aether.plugin.mediation.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.PopupWindow;

import com.dordenix.aether.discovery.AetherPlugin;
import com.dordenix.aether.discovery.AetherPluginType;
import com.dordenix.aether.plugin.mediation.AetherBannerAd;
import com.dordenix.aether.plugin.mediation.MediationError;
import com.dordenix.aether.plugin.mediation.MediationProviderBase;
import com.dordenix.aether.plugin.mediation.MediationService;
import com.dordenix.aether.plugin.mediation.ProviderSchema;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@AetherPlugin(id = "webview",
        svc = "mediation",
        type = AetherPluginType.ServicePlugin)
public class WebViewProvider extends MediationProviderBase {

    private static final String LOG_TAG = "AetherSDK#Webview";
    /**
     * Held weakly so this provider does not keep the Activity alive. isReady only checks that the
     * reference was set, not that the Activity still exists.
     */
    private WeakReference<Activity> mActivity = null;
    private MediationService.Listener mListener = null;

    /**
     * One entry per placement, written at the end of the preload runnable and removed by stop or
     * by a repeat preload of the same name.
     */
    private Map<String, WebViewData> mWebViews = new HashMap<String, WebViewData>();

    @Override
    public void setMediationListener(MediationService.Listener listener) {
        mListener = listener;
    }

    @Override
    public boolean initWithData(Context c, JSONObject data) {
        Log.e(LOG_TAG, "webview initWithData");
        mActivity = new WeakReference<Activity>((Activity) c);
        return true;
    }

    @Override
    public boolean isReady() {
        return (mActivity != null);
    }

    @Override
    public void preload(final String placementName, final JSONObject data) {
        // A repeat preload destroys the old popup and drops its entry before building a new one.
        // An old entry with no popup is left in place and is overwritten when the new data is put.
        if(mWebViews.containsKey(placementName))
        {
            WebViewData wd = mWebViews.get(placementName);
            if(wd != null && wd.mPopupWindow != null)
            {
                wd.mPopupWindow.destroy();
                mWebViews.remove(placementName);
            }
        }

        // Views must be built on the UI thread. The map entry is only added at the end of this
        // runnable, so a start that arrives before the runnable has run finds nothing and does
        // nothing.
        mActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final WebViewData webviewData = new WebViewData(placementName, data);
                // onPageFinished fires for each page that finishes loading in this view, including
                // later navigation on the same host, so didPreload can be reported more than once
                // per preload.
                webviewData.mWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        if(mListener != null)
                            mListener.didPreload(WebViewProvider.this, placementName, data);
                    }

                    @SuppressWarnings("deprecation") // From API 24 we must implement "shouldOverrideUrlLoading(WebView, WebResourceRequest)"
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        //From API 24, using the new shouldOverrideUrlLoading(WebView, WebResourceRequest)
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            return false;

                        // Legacy path, used below API 24: a link whose host equals the configured
                        // URL's host returns false and loads in the view. A link to any other host
                        // goes to an external intent, and returning true stops the view from
                        // loading it.
                        Uri uri = Uri.parse(url);
                        Uri urlPopup = Uri.parse(webviewData.getUrl());
                        // Links with no host, such as about:blank, stay in the view.
                        if(uri.getHost() == null) {
                            return false;
                        } else if(uri.getHost().equals(urlPopup.getHost())) {
                            return false;
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(FBWebUtil.transformFacebookURL(mActivity.get(), url)));
                            mActivity.get().startActivity(intent);
                            return true;
                        }
                    }


                    //From API 24, we must implement shouldOverrideUrlLoading(WebView, WebResourceRequest)
                    @TargetApi(Build.VERSION_CODES.N)
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        // Here the null check is on the configured URL's host, so when the
                        // configured URL has no host (such as the about:blank default), every link
                        // stays in the view.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Uri urlPopup = Uri.parse(webviewData.getUrl());
                            if(urlPopup.getHost() == null) {
                                return false;
                            } else if(urlPopup.getHost().equals(request.getUrl().getHost())) {
                                return false;
                            } else {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(FBWebUtil.transformFacebookURL(mActivity.get(), request.getUrl().toString())));
                                mActivity.get().startActivity(intent);
                                return true;
                            }
                        }

                        return false;
                    }

                    // The failure carries status 0, the WebView's error code, and a message formed
                    // as description, a colon, then the failing URL.
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        if(mListener != null)
                            mListener.didFailToPreload(WebViewProvider.this, placementName,
                                    new MediationError(0, errorCode, null, description + ":" + failingUrl));
                    }
                });

                // Bridge methods need the @JavascriptInterface annotation from API 17. On older
                // versions no bridge is added, so only the close button can close the popup. Page
                // script reaches this bridge as AndroidNative.closePopup().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    webviewData.mWebView.addJavascriptInterface(new Object(){
                        @JavascriptInterface
                        public void closePopup() {
                            // The WebView calls bridge methods on its own background thread, so
                            // the stop is posted to the UI thread.
                            mActivity.get().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    WebViewProvider.this.stop(placementName);
                                }
                            });
                        }
                    }, "AndroidNative");
                }

                // Loading starts before the entry is stored. The callbacks capture placementName
                // and webviewData directly, so they do not depend on the map.
                webviewData.mWebView.loadUrl(webviewData.getUrl());
                mWebViews.put(placementName, webviewData);
            }
        });
    }

    @Override
    public void stop(String placementName) {
        super.stop(placementName);

        WebViewData webviewData = mWebViews.get(placementName);
        if(webviewData != null) {
            // The popup is hidden before it is destroyed. Removing the entry afterwards makes any
            // later start a no-op until the next preload.
            if(webviewData.mPopupWindow != null)
            {
                webviewData.mPopupWindow.hide();
                webviewData.mPopupWindow.destroy();
            }
            mWebViews.remove(placementName);

            if(mListener != null)
                mListener.didStop(this, placementName, webviewData.getConfig());
        } else if(mListener != null) {
            // A stop for an unknown or already stopped placement still reports didStop, with null
            // data.
            mListener.didStop(this, placementName, null);
        }
    }

    @Override
    public void start(String placementName, JSONObject data) {
        // The data argument is ignored. An unknown placement is skipped silently, with no failure
        // reported to the listener.
        WebViewData webviewData = mWebViews.get(placementName);
        if(webviewData != null)
        {
            webviewData.mPopupWindow.setAdView(webviewData.mPopupFrame, "topLeft");
            webviewData.mPopupWindow.show();
            if(mListener != null)
                mListener.didStart(this, placementName, webviewData.getConfig());
        }
    }

    /**
     * Holds one placement's view tree and must be constructed on the UI thread while the Activity
     * is alive. Its settings come from mConfig, which the super constructor fills from config.
     */
    private class WebViewData extends ProviderSchema
    {
        View mPopupFrame = null;
        public WebView mWebView = null;
        AetherBannerAd mPopupWindow;
        @SuppressWarnings("deprecation")
        WebViewData(final String placementName, final JSONObject config)
        {
            super(config);

            mWebView = new WebView(mActivity.get());
            // JavaScript stays off unless the config's "js" is true.
            if(mConfig.optBoolean("js", false))
                mWebView.getSettings().setJavaScriptEnabled(true);

            // "enabled", the default, gives pinch zoom plus on-screen buttons. "hidden" gives
            // pinch zoom without buttons. "disabled" or any unknown value turns zoom off.
            switch (mConfig.optString("zoom", "enabled"))
            {
                case "enabled":
                    mWebView.getSettings().setBuiltInZoomControls(true);
                    mWebView.getSettings().setDisplayZoomControls(true);
                    break;
                case "hidden":
                    mWebView.getSettings().setBuiltInZoomControls(true);
                    mWebView.getSettings().setDisplayZoomControls(false);
                    break;
                case "disabled":
                default:
                    mWebView.getSettings().setBuiltInZoomControls(false);
                    break;
            }

            // Fills its parent from the origin (0, 0).
            mWebView.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));

            // "alpha" is treated as false when absent.
            if(mConfig.optBoolean("alpha")) {
                // Fully transparent, so the "alpha" option lets the page background
                // show through.
                mWebView.setBackgroundColor(Color.TRANSPARENT);
            }

            LayoutInflater inflater = (LayoutInflater) mActivity.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent. The frame is attached to the popup only later, when start
            // calls setAdView.
            mPopupFrame = inflater.inflate(R.layout.webview_popup, null);
            Button closeBtn = mPopupFrame.findViewById(R.id.webview_closebtn);
            // The close button is shown by default, and the config must set "closebtn" to false to
            // hide it.
            if(mConfig.optBoolean("closebtn", true)) {
                if(closeBtn != null) {
                    closeBtn.setVisibility(View.VISIBLE);
                    closeBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WebViewProvider.this.stop(placementName);
                        }
                    });
                }
            } else {
                closeBtn.setVisibility(View.GONE);
            }

            // The WebView sits inside the layout's content container, so the close button and the
            // page share one frame.
            ViewGroup contentFrame = mPopupFrame.findViewById(R.id.webview_content);
            contentFrame.addView(mWebView);

            // The popup is full screen and focusable. Its dismiss listener reports didStop with
            // the config given to the constructor.
            if(mPopupWindow == null) {
                mPopupWindow = new AetherBannerAd(mActivity.get());
                mPopupWindow.setFullScreen(true);
                mPopupWindow.setFocusable(true);
                mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        if(mListener != null)
                            mListener.didStop(WebViewProvider.this, placementName, config);
                    }
                });

                // "lightbox" is treated as false when absent.
                if(mConfig.optBoolean("lightbox"))
                    mPopupWindow.setLightBox(true);
            }
        }

        public String getUrl()
        {
            // Falls back to about:blank when the config has no "url".
            return mConfig.optString("url", "about:blank");
        }
    }



    /**
     * Rewrites a link into a form that an installed app can open, and returns the link unchanged
     * in every other case.
     */
    private static class FBWebUtil {
        public static String transformFacebookURL(Context context, String uri)
        {
            // Rewrites single-segment facebook.com page links so they open in the installed Facebook app.
            Uri url = Uri.parse(uri);
            if(url != null && url.getHost() != null && url.getHost().equals("www.facebook.com")) {
                List<String> path = url.getPathSegments();
                // Only a single-segment path qualifies. For example, a path of /somepage gives one
                // segment, "somepage".
                if(path.size() == 1) {
                    PackageManager manager = context.getPackageManager();
                    try {
                        // Both lookups throw when the package is not installed, and the catch then
                        // returns the link unchanged. At or above the version threshold, the whole
                        // link is wrapped as an href query. Below it, only the first path segment
                        // is used, so /somepage becomes the page form ending in "somepage".
                        int versionCode = manager.getPackageInfo("com.facebook.katana", 0).versionCode;
                        boolean enabled = manager.getApplicationInfo("com.facebook.katana", 0).enabled;
                        if(enabled) {
                            if (versionCode >= 3002850) { //newer versions of fb app
                                return "fb://facewebmodal/f?href=" + uri;
                            } else { //older versions of fb app
                                return "fb://page/" + path.get(0);
                            }
                        }
                    } catch (Exception e) {
                        return uri;
                    }
                }
            }
            // Reached for other hosts, for multi-segment paths and when the app is disabled.
            return uri;
        }

    }
}
