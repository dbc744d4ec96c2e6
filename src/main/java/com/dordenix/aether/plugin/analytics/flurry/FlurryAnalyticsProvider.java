/*
 * Connects the analytics service to the Flurry SDK. initialize reads the API key from a string
 * resource or manifest metadata, and startSession stores its config, whose "flurry" entry can
 * override the key. Whichever of the two runs with both a context and consent builds the Flurry
 * agent, and a config given by an earlier startSession is picked up by initialize. Customer IDs
 * and events go straight to static FlurryAgent calls.
 */
package com.dordenix.aether.plugin.analytics.flurry;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.dordenix.aether.AetherSDK;
import com.dordenix.aether.core.ActivityLifecycleListener;
import com.dordenix.aether.discovery.AetherPlugin;
import com.dordenix.aether.discovery.AetherPluginType;
import com.dordenix.aether.plugin.analytics.AnalyticsProvider;
import com.dordenix.aether.plugin.analytics.AnalyticsService;
import com.dordenix.aether.plugin.consent.ConsentPrefs;
import com.dordenix.aether.plugin.consent.ConsentService;

import java.lang.ref.WeakReference;
import java.util.Map;

@SuppressWarnings({"unused", "UnnecessaryInterfaceModifier"})
@AetherPlugin(id = "flurry", svc = AnalyticsService.ID, type = AetherPluginType.ServicePlugin)
public class FlurryAnalyticsProvider extends ActivityLifecycleListener implements AnalyticsProvider, FlurryAgentListener {

    private static final String LOG_TAG = "AetherSDK#Flurry";
    private WeakReference<Context> mContext;
    private String mApiKey = null;
    // Set by startSession even when it returns early, so a config given before initialize still
    // supplies the key later.
    private Map<String,String> mConfig = null;
    private Boolean mInit = false;
    /* Implementation of AnalyticsProvider
     */
    @Override
    public void initialize(Context context) {

        mContext = new WeakReference<Context>(context);
        int rID =  context.getResources().getIdentifier(
                "FLURRY_API_KEY",
                "string",
                context.getPackageName());

        // The resource takes precedence over manifest metadata; any failure reading metadata,
        // including a missing bundle, leaves the key null.
        if(rID != 0){
            mApiKey = context.getResources().getString(rID);
        }else{
            try{
                mApiKey =  context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA).metaData.getString("FLURRY_API_KEY");

            }catch(Exception ne){
                mApiKey = null;
            }
        }
        try{
            final ConsentService consent = (ConsentService)AetherSDK.getService("consent");

            final ConsentPrefs prefs = (ConsentPrefs)consent.getClass().getMethod("getConsentPrefs",
                    Activity.class).invoke(consent, context);
            // Setup continues only when the consent dialog has been shown and analytics allowed.
            // If the consent service or the reflective method is unavailable, the exception is
            // ignored and the agent is still built.
            if(!prefs.getGDPRDialogShown() || !prefs.getAnalyticsAllowed()) return;
        }catch (Exception ignored){}

        // With a stored config, its "flurry" entry overrides the key and the agent also counts
        // background sessions in its metrics.
        if(mConfig != null) {

            if (mConfig.containsKey("flurry")) {
                mApiKey = mConfig.get("flurry");
            }

            if (mApiKey != null) {
                mInit = true;

                new FlurryAgent.Builder()
                        .withLogEnabled(true)
                        .withCaptureUncaughtExceptions(true)
                        .withIncludeBackgroundSessionsInMetrics(true)
                        .withContinueSessionMillis(10000)
                        .withLogEnabled(true)
                        .withLogLevel(Log.VERBOSE)
                        .withListener(this)
                        .build(mContext.get(), mApiKey);
            }
        }else{
            if(mApiKey != null){
                mInit = true;

                new FlurryAgent.Builder()
                        .withLogEnabled(true)
                        .withCaptureUncaughtExceptions(true)
                        .withContinueSessionMillis(10000)
                        .withLogEnabled(true)
                        .withLogLevel(Log.VERBOSE)
                        .withListener(this)
                        .build(mContext.get(), mApiKey);
            }
        }
    }

    @Override
    public void setCustomerID(String id) {
        // Passed straight to FlurryAgent whether or not the agent has been built.
        FlurryAgent.setUserId(id);
    }

    @Override
    public void startSession(Map<String, String> config) {
        mConfig = config;

        // Without a context the config waits in mConfig until initialize runs.
        if(mContext == null){
            Log.i(LOG_TAG,"Application Context Not Found. Deferring.");
            return;
        }


        try{
            final ConsentService consent = (ConsentService)AetherSDK.getService("consent");

            ConsentPrefs prefs = consent.getConsentPrefs();
            // As in initialize, the agent is built only once consent is given.
            if(!prefs.getGDPRDialogShown() || !prefs.getAnalyticsAllowed()) return;
        }catch (Exception ignored){}

        // The config key is read only after the consent check passes.
        if(config.containsKey("flurry")){
            mApiKey = mConfig.get("flurry");
        }

        // Builds only when the agent has not been built yet and a key is known.
        if(!mInit && mApiKey != null){
            mInit = true;
            new FlurryAgent.Builder()
                    .withLogEnabled(true)
                    .withCaptureUncaughtExceptions(true)
                    .withContinueSessionMillis(10000)
                    .withLogEnabled(true)
                    .withLogLevel(Log.VERBOSE)
                    .withListener(this)
                    .build(mContext.get(), mApiKey);
        }
    }

    @Override
    public void onSessionStarted() {}

    @Override
    public void logEvent(String event) {
        // Static calls, so events go to FlurryAgent even when the build was skipped for a missing
        // key or consent.
        FlurryAgent.logEvent(event);
    }

    @Override
    public void logEvent(String event, Map<String, String> params) {
        FlurryAgent.logEvent(event, params);
    }

    @Override
    public int getFilterBit() {
        return AnalyticsService.Provider_Flurry;
    }
}
