/*
 * Plays a game's part against the SDK in a single onCreate. It starts the SDK with three services
 * and two analytics providers, opens an analytics session and logs an event, and registers a
 * one-time consent listener before asking for consent. It then drives a dispatch placement and a
 * web view placement, with a listener that logs every result. Each step logs under TAG for
 * AetherSDKTest to print, and any exception skips the remaining steps with one error log.
 */
package com.dordenix.aether.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.dordenix.aether.AetherSDK;
import com.dordenix.aether.plugin.analytics.AnalyticsService;
import com.dordenix.aether.plugin.analytics.AnalyticsServiceImpl;
import com.dordenix.aether.plugin.analytics.appsflyer.AppsFlyerProvider;
import com.dordenix.aether.plugin.analytics.flurry.FlurryAnalyticsProvider;
import com.dordenix.aether.plugin.consent.ConsentService;
import com.dordenix.aether.plugin.consent.ConsentServiceImpl;
import com.dordenix.aether.plugin.locale.LocaleServiceImpl;
import com.dordenix.aether.plugin.mediation.MediationError;
import com.dordenix.aether.plugin.mediation.MediationProviderBase;
import com.dordenix.aether.plugin.mediation.MediationService;
import com.dordenix.aether.plugin.mediation.dispatch.DispatchMediationProvider;
import com.dordenix.aether.plugin.mediation.webview.WebViewProvider;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The example game: it starts the SDK before its first activity is created, then uses analytics,
 * consent and two ad placements as a game would, logging each result under "ExampleGame".
 */
public class ExampleGameActivity extends Activity {

    static final String TAG = "ExampleGame";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the services, registered as Application listeners, also
        // hear this first activity's creation. The two providers are listed after the services,
        // but they are handed over only in the second pass in any case.
        AetherSDK.initialize(getApplication(), LocaleServiceImpl.class, ConsentServiceImpl.class,
                AnalyticsServiceImpl.class, AppsFlyerProvider.class, FlurryAnalyticsProvider.class);
        super.onCreate(savedInstanceState);
        try {
            AnalyticsService analytics = (AnalyticsService) AetherSDK.getService(AnalyticsService.ID);
            // Each provider takes its key from its own field; AnalyticsTest shows a config key
            // used in place of a manifest one.
            analytics.startSession(new JSONObject("{\"appsflyer\": \"example-appsflyer-key\", \"flurry\": \"example-flurry-key\"}"));
            analytics.setCustomerID("player-1");
            // Values are strings; the AppsFlyer provider turns "3" into an Integer and "2.5" into
            // a Float, as AnalyticsTest checks.
            Map<String, String> params = new HashMap<String, String>();
            params.put("level", "3");
            params.put("score", "2.5");
            analytics.logEvent("level_complete", params);
            Log.i(TAG, "analytics: session started, customer ID set, level_complete logged");

            ConsentService consent = (ConsentService) AetherSDK.getService("consent");
            // It logs one choice at most, since it returns false.
            consent.registerConsentListener(prefs -> {
                Log.i(TAG, "consent: analytics " + prefs.getAnalyticsAllowed() + ", targeted ads " + prefs.getTargetedAdsAllowed());
                return false;
            });
            // With true, a stored choice, or any choice outside the EU, goes straight to the
            // listeners; otherwise the consent screen is started.
            consent.showConsentDialog(true);

            MediationService.Listener listener = new MediationService.Listener() {
                public void didPreload(MediationProviderBase provider, String placementName, JSONObject data) {
                    Log.i(TAG, "mediation: " + placementName + " preloaded");
                }
                public void didFailToPreload(MediationProviderBase provider, String placementName, MediationError error) {
                    Log.i(TAG, "mediation: " + placementName + " failed to preload " + error);
                }
                public void didStart(MediationProviderBase provider, String placementName, JSONObject data) {
                    Log.i(TAG, "mediation: " + placementName + " started");
                }
                public void didFailToStart(MediationProviderBase provider, String placementName, MediationError error) {
                    Log.i(TAG, "mediation: " + placementName + " failed to start " + error);
                }
                public void didStop(MediationProviderBase provider, String placementName, JSONObject data) {
                    Log.i(TAG, "mediation: " + placementName + " stopped");
                }
            };
            // Mediation providers are created by the game, not by initialize, and report to the
            // listener they are given.
            DispatchMediationProvider dispatch = new DispatchMediationProvider();
            dispatch.setMediationListener(listener);
            dispatch.initWithData(this, new JSONObject());
            dispatch.preload("daily-reward", new JSONObject("{\"coins\": 50}"));
            dispatch.start("daily-reward", null);

            final WebViewProvider webview = new WebViewProvider();
            webview.setMediationListener(listener);
            webview.initWithData(this, new JSONObject());
            webview.preload("news", new JSONObject("{\"url\": \"https://example.com/news\", \"lightbox\": true}"));
            // A popup needs the activity's window, which is attached after onCreate.
            getWindow().getDecorView().post(() -> webview.start("news", null));
        } catch (Exception e) {
            // One failure, such as bad JSON or a missing service, skips everything after it
            // without crashing the activity.
            Log.e(TAG, "the game failed to start", e);
        }
    }
}
