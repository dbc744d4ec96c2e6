/*
 * Drives DispatchMediationProvider and WebViewProvider under Robolectric the way a game does:
 * attach a mocked listener, call initWithData on a live activity, then preload, start and stop
 * placements and check which listener callbacks arrive. Each test gets a fresh WebViewProvider and
 * mock, and startGame initialises the provider before every test. The helpers form a chain:
 * startPlacement preloads and starts a placement and returns the popup the application last
 * showed. webViewOf digs the WebView out of that popup, and keptInWebView asks the WebView's
 * client whether a link stays inside it.
 */
package com.dordenix.aether.plugin.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import com.dordenix.aether.R;
import com.dordenix.aether.plugin.mediation.dispatch.DispatchMediationProvider;
import com.dordenix.aether.plugin.mediation.webview.WebViewProvider;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The mediation providers as a game drives them: it creates them and hands in its listener.
 */
@RunWith(RobolectricTestRunner.class)
public class MediationTest {

    /**
     * JUnit builds a new test instance per test, so callback counts checked with verify start from
     * zero in every test.
     */
    private final MediationService.Listener listener = mock(MediationService.Listener.class);
    private final WebViewProvider webview = new WebViewProvider();
    private Activity activity;

    @Before
    public void startGame() {
        // setup() takes the activity through its lifecycle to resumed, so it can host the popups
        // the provider shows.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        webview.setMediationListener(listener);
        webview.initWithData(activity, new JSONObject());
    }

    /** Preloads and starts a WebView placement; returns its popup. */
    private PopupWindow startPlacement(String placement, String config) throws Exception {
        webview.preload(placement, new JSONObject(config));
        webview.start(placement, null);
        // Each start shows a new popup, so two calls return two different windows, which the
        // replace test depends on.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private WebView webViewOf(PopupWindow popup) {
        // The WebView is expected as the first child of the webview_content group; a layout change
        // there makes this cast fail.
        return (WebView) ((ViewGroup) popup.getContentView().findViewById(R.id.webview_content)).getChildAt(0);
    }

    private boolean keptInWebView(PopupWindow popup, String link) {
        WebResourceRequest request = mock(WebResourceRequest.class);
        when(request.getUrl()).thenReturn(Uri.parse(link));
        WebView view = webViewOf(popup);
        // shouldOverrideUrlLoading returns true when the provider handles the link itself, so the
        // negation means the WebView loads it.
        return !shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request);
    }

    private void installFacebook(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.facebook.katana";
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.enabled = true;
        // Installing again under the same package name swaps in the new version code, which the
        // Facebook test uses to step the version down.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void dispatchReplaysThePreloadedDataOnStart() throws Exception {
        DispatchMediationProvider dispatch = new DispatchMediationProvider();
        dispatch.setMediationListener(listener);
        dispatch.initWithData(activity, new JSONObject());
        JSONObject reward = new JSONObject("{\"coins\": 50}");
        dispatch.preload("reward", reward);
        // The start call passes an empty object, yet didStart and didStop below receive the
        // preloaded reward, so the data given at preload is what is replayed.
        dispatch.start("reward", new JSONObject());
        dispatch.start("unknown", reward);

        // InOrder requires preload, start and stop to come in that order, followed by the failure
        // for the unknown placement.
        InOrder order = inOrder(listener);
        order.verify(listener).didPreload(dispatch, "reward", reward);
        order.verify(listener).didStart(dispatch, "reward", reward);
        order.verify(listener).didStop(dispatch, "reward", reward);
        ArgumentCaptor<MediationError> error = ArgumentCaptor.forClass(MediationError.class);
        order.verify(listener).didFailToStart(eq(dispatch), eq("unknown"), error.capture());
        // An unknown placement fails with code 8 and a fixed message instead of throwing.
        assertEquals(8, error.getValue().getErrCode());
        assertEquals("Placement not found.", error.getValue().getMsg());
    }

    @Test
    public void webViewPlacementLoadsShowsAndStopsOnce() throws Exception {
        // A provider that never saw initWithData reports not ready; the initialised one does.
        assertFalse(new WebViewProvider().isReady());
        assertTrue(webview.isReady());
        PopupWindow popup = startPlacement("news", "{\"url\": \"https://ads.example.com/news\"}");
        WebView view = webViewOf(popup);
        assertEquals("https://ads.example.com/news", shadowOf(view).getLastLoadedUrl());
        assertTrue(popup.isShowing());
        // The popup fills the screen in both directions.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, popup.getWidth());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, popup.getHeight());

        WebViewClient client = shadowOf(view).getWebViewClient();
        // The page finish and the load error are raised by hand; the verifies below expect exactly
        // one didPreload and one didFailToPreload from them.
        client.onPageFinished(view, "https://ads.example.com/news");
        client.onReceivedError(view, -2, "offline", "https://ads.example.com/news");
        // Stopping dismisses the popup and reports didStop once.
        webview.stop("news");

        verify(listener).didPreload(eq(webview), eq("news"), any());
        verify(listener).didFailToPreload(eq(webview), eq("news"), any(MediationError.class));
        verify(listener).didStart(eq(webview), eq("news"), any());
        verify(listener).didStop(eq(webview), eq("news"), any());
        assertFalse(popup.isShowing());
    }

    @Test
    public void closeButtonPageScriptAndBackKeyEachReportOneStop() throws Exception {
        PopupWindow popup = startPlacement("button", "{}");
        popup.getContentView().findViewById(R.id.webview_closebtn).performClick();
        assertFalse(popup.isShowing());

        popup = startPlacement("script", "{\"js\": true}");
        // With js set, the page gets a bridge object registered under the name AndroidNative.
        Object bridge = shadowOf(webViewOf(popup)).getJavascriptInterface("AndroidNative");
        Method closePopup = bridge.getClass().getMethod("closePopup");
        // Reflection reaches closePopup because the bridge's type is not visible here;
        // setAccessible lets the call through even when its class is not public.
        closePopup.setAccessible(true);
        // The call comes from a background thread, as page scripts do, so the provider has to hand
        // the close over to the main thread.
        Thread page = new Thread(() -> {
            try {
                closePopup.invoke(bridge);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        page.start();
        page.join();
        // Nothing is reported yet because the close is queued on the main looper; idling it on the
        // next line runs the dismissal and the didStop.
        verify(listener, never()).didStop(any(), eq("script"), any());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(popup.isShowing());

        popup = startPlacement("back", "{}");
        // Pending main-looper work from the start runs before the back key is sent.
        shadowOf(Looper.getMainLooper()).idle();
        View window = popup.getContentView().getRootView();
        // A full key press needs both the down and the up event.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(popup.isShowing());

        // Each of the three close paths reports exactly one didStop.
        verify(listener).didStop(eq(webview), eq("button"), any());
        verify(listener).didStop(eq(webview), eq("script"), any());
        verify(listener).didStop(eq(webview), eq("back"), any());
    }

    @Test
    public void placementOptionsShapeThePopup() throws Exception {
        PopupWindow plain = startPlacement("plain", "{}");
        WebView view = webViewOf(plain);
        // Without options, JavaScript is off, zoom controls are on, the close button shows and the
        // background is fully transparent.
        assertFalse(view.getSettings().getJavaScriptEnabled());
        assertTrue(view.getSettings().getBuiltInZoomControls());
        assertEquals(View.VISIBLE, plain.getContentView().findViewById(R.id.webview_closebtn).getVisibility());
        assertEquals(0, ((ColorDrawable) plain.getBackground()).getAlpha());

        PopupWindow shaped = startPlacement("shaped",
                "{\"js\": true, \"zoom\": \"disabled\", \"closebtn\": false, \"lightbox\": true}");
        view = webViewOf(shaped);
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertFalse(view.getSettings().getBuiltInZoomControls());
        assertEquals(View.GONE, shaped.getContentView().findViewById(R.id.webview_closebtn).getVisibility());
        // The lightbox option gives the background a visible, non-zero alpha.
        assertTrue(((ColorDrawable) shaped.getBackground()).getAlpha() > 0);

        // The zoom value "hidden" keeps built-in zoom controls on, while "disabled" and an
        // unrecognised value such as "other" turn them off.
        assertTrue(webViewOf(startPlacement("hidden", "{\"zoom\": \"hidden\"}")).getSettings().getBuiltInZoomControls());
        assertFalse(webViewOf(startPlacement("other", "{\"zoom\": \"other\"}")).getSettings().getBuiltInZoomControls());
        // The shaped placement has no url, so its WebView loaded about:blank.
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void preloadingAgainReplacesThePopupSilentlyAndUnknownPlacementsOnlyStop() throws Exception {
        PopupWindow first = startPlacement("news", "{}");
        // Preloading the same placement again dismisses the first popup without reporting a stop.
        PopupWindow second = startPlacement("news", "{}");
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
        verify(listener, never()).didStop(any(), any(), any());

        // Starting an unknown placement reports nothing, but stopping it still reports didStop
        // with null data.
        webview.start("unknown", null);
        webview.stop("unknown");
        verify(listener).didStop(webview, "unknown", null);
        verify(listener, never()).didStart(any(), eq("unknown"), any());
    }

    @Test
    public void linksToAnotherHostOpenOutsideTheWebView() throws Exception {
        PopupWindow blank = startPlacement("blank", "{}");
        // With no url configured, a link to any host stays in the WebView.
        assertTrue(keptInWebView(blank, "https://elsewhere.example.org/"));

        PopupWindow popup = startPlacement("news", "{\"url\": \"https://ads.example.com/news\"}");
        assertTrue(keptInWebView(popup, "https://ads.example.com/more"));
        // A link on the page's own host stays inside and starts no activity; another host opens
        // through an ACTION_VIEW intent with the same link.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(keptInWebView(popup, "https://shop.example.org/item"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://shop.example.org/item", opened.getDataString());
    }

    @Test
    public void facebookPageLinksOpenInTheInstalledAppByItsVersion() throws Exception {
        PopupWindow popup = startPlacement("news", "{\"url\": \"https://ads.example.com/news\"}");
        String page = "https://www.facebook.com/somegame";
        // The return value is ignored here; only the intent the provider starts is checked.
        keptInWebView(popup, page);
        assertEquals(page, shadowOf(activity).getNextStartedActivity().getDataString());

        // With version 3002850 installed the page opens as a facewebmodal link wrapping the full
        // page URL; with 3002849 it opens as a page link built from the path name.
        installFacebook(3002850);
        keptInWebView(popup, page);
        assertEquals("fb://facewebmodal/f?href=" + page, shadowOf(activity).getNextStartedActivity().getDataString());

        installFacebook(3002849);
        keptInWebView(popup, page);
        assertEquals("fb://page/somegame", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
