/*
 * Connects the analytics service to the AppsFlyer SDK. initialize looks up an API key from a
 * string resource or manifest metadata, checks stored consent, registers a consent listener that
 * stops tracking when analytics is refused, and starts tracking at once when a key is found.
 * startSession can supply or override the key from its config and starts tracking if initialize
 * did not. A customer ID set at any time is kept and applied whenever tracking starts.
 */
package com.dordenix.aether.plugin.analytics.appsflyer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.dordenix.aether.AetherSDK;
import com.dordenix.aether.core.ActivityLifecycleListener;
import com.dordenix.aether.core.ServiceNotFoundException;
import com.dordenix.aether.discovery.AetherPlugin;
import com.dordenix.aether.discovery.AetherPluginType;
import com.dordenix.aether.plugin.analytics.AnalyticsProvider;
import com.dordenix.aether.plugin.analytics.AnalyticsService;
import com.dordenix.aether.plugin.consent.ConsentPrefs;
import com.dordenix.aether.plugin.consent.ConsentService;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressWarnings("unused")
@AetherPlugin(id = "appsflyer", svc=AnalyticsService.ID, type = AetherPluginType.ServicePlugin)
public class AppsFlyerProvider extends ActivityLifecycleListener implements AnalyticsProvider {

    private String mApiKey = null;

    private String LOG_TAG = "AetherMediation#AppsFlyer";

    private WeakReference<Context> mContext;
    /**
     * Set once the SDK has been started by initialize or startSession, so startSession does not
     * start it a second time.
     */
    private boolean quickInit = false;
    private boolean mInitialized = false;
    /**
     * Kept so an ID set before the SDK starts is applied when it does.
     */
    private String mCustomerID = null;

    private AppsFlyerConversionListener mConversionListener;

    @Override
    public void initialize(Context context) {

        mContext = new WeakReference<Context>(context);

        mConversionListener = new AppsFlyerConversionListener(){

            @Override
            public void onAttributionFailure(String msg){
                Log.i(LOG_TAG,"Attribution Failure: " + msg);
            }
            @Override
            public void onConversionDataFail(String msg){
                Log.i(LOG_TAG,"Conversion Data Failure: " + msg);
            }
            @Override
            public void onAppOpenAttribution(Map<String, String> dataIn){
            }
            @Override
            public void onConversionDataSuccess(Map<String, Object> dataIn){
            }
        };
        // Zero means the app package has no string resource with this name.
        int rID =  context.getResources().getIdentifier(
                "APPSFLYER_APIKEY",
                "string",
                context.getPackageName());

        // Manifest metadata is read only when the resource is absent. A missing metaData bundle
        // surfaces as the caught NullPointerException and leaves the key null.
        if(rID == 0){
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
                mApiKey = info.metaData.getString("APPSFLYER_APIKEY");
            }catch(PackageManager.NameNotFoundException e){e.printStackTrace();
            }catch(NullPointerException np){np.printStackTrace();
            }
        }

        // Without a consent service both the consent check and the listener registration are
        // skipped and setup continues.
        try{
            ConsentService consent = (ConsentService)AetherSDK.getService("consent");

            try {
                // Consent prefs are fetched by reflection through a method taking an Activity,
                // with the context passed to initialize as the argument. Any failure here is
                // ignored and setup continues.
                final ConsentPrefs prefs = (ConsentPrefs) consent.getClass().getMethod("getConsentPrefs",
                        Activity.class).invoke(consent, context);
                // If the dialog was shown and analytics refused, setup ends before the listener is
                // registered and before tracking starts, leaving quickInit false.
                if (prefs.getGDPRDialogShown() && !prefs.getAnalyticsAllowed()) {
                    return;
                }
            } catch (Exception e) {}

            consent.registerConsentListener(new ConsentService.ConsentListener() {
                @Override
                public boolean onConsent(ConsentPrefs prefs) {
                    // Stops tracking when consent is refused after tracking has begun, and only if
                    // it is not already stopped.
                    if (prefs.getGDPRDialogShown() && !prefs.getAnalyticsAllowed() && !AppsFlyerLib.getInstance().isTrackingStopped()) {
                        AppsFlyerLib.getInstance().stopTracking(true, mContext.get());
                    }
                    return false;
                }
            });

        }catch (ServiceNotFoundException e){}

        // When the string resource exists the metadata was never read, so the key comes from the
        // resource here.
        if(rID != 0 && mApiKey == null){
            mApiKey = context.getResources().getString(rID);
        }

        if(mApiKey != null){
            quickInit = true;

            // The SDK is given the application context, while startTracking needs the Application,
            // reached by casting the context to Activity.
            AppsFlyerLib.getInstance().init(mApiKey,mConversionListener,context.getApplicationContext());

            if(mCustomerID != null){
                AppsFlyerLib.getInstance().setCustomerUserId(mCustomerID);
            }

            AppsFlyerLib.getInstance().startTracking(((Activity)context).getApplication());
            mInitialized = true;
        }
    }

    @Override
    public void setCustomerID(String id) {
        this.mCustomerID = id;
        if(mInitialized){
            AppsFlyerLib.getInstance().setCustomerUserId(mCustomerID);
        }
    }

    @Override
    public void startSession(Map<String, String> config) {

        //Test For Consent, Abort if we haven't consent
        try{
            final ConsentService consent = (ConsentService)AetherSDK.getService("consent");
            ConsentPrefs prefs = consent.getConsentPrefs();
            // Consent is checked again through the no-argument getConsentPrefs; a refusal returns
            // before the config is looked at.
            if(prefs.getGDPRDialogShown() && !prefs.getAnalyticsAllowed()) return;
        }catch (ServiceNotFoundException e){}

        // A null context means initialize has not run yet, so there is nothing to start tracking
        // with.
        if(mContext == null){
            Log.i(LOG_TAG,"Application Context Not Found. Deferring.");
            return;
        }

        // A key under "appsflyer" replaces any key found by initialize, but is only used if the
        // SDK has not been started yet.
        if(config.containsKey("appsflyer")){
            mApiKey = config.get("appsflyer");
        }

        if(!quickInit && mApiKey != null){
            AppsFlyerLib.getInstance().init(mApiKey,mConversionListener,mContext.get().getApplicationContext());
            if(mCustomerID != null){
                AppsFlyerLib.getInstance().setCustomerUserId(mCustomerID);
            }

            AppsFlyerLib.getInstance().startTracking(((Activity)mContext.get()).getApplication());
            quickInit = true;
            mInitialized = true;
        }else if(mCustomerID != null){
            // Reached when the SDK was already started or no key is known; only the customer ID is
            // applied.
            AppsFlyerLib.getInstance().setCustomerUserId(mCustomerID);
        }

    }

    @Override
    public void logEvent(String event) {
        // An empty map is passed for events with no parameters. Without a live context there is
        // nothing to track with.
        if(mContext == null || mContext.get() == null) return;
        AppsFlyerLib.getInstance().trackEvent(mContext.get(), event, new HashMap<String, Object>());
    }

    @Override
    public void logEvent(final String event, Map<String, String> params) {
        if(mContext == null || mContext.get() == null) return;
        // Each value is converted to the most specific type: "3" becomes Integer 3, "2.5" fails as
        // an integer and becomes Float 2.5, and "abc" stays a String.
        Map<String,Object> parameters = new HashMap<String,Object>();

        Iterator<String> iter = params.keySet().iterator();

        while(iter.hasNext()){
            String key = iter.next();
            try{
                parameters.put(key,Integer.parseInt(params.get(key)));
            }catch(NumberFormatException e){
                try{
                    parameters.put(key,Float.parseFloat(params.get(key)));
                }catch(NumberFormatException e2){
                    parameters.put(key,params.get(key));
                }
            }
        }

        AppsFlyerLib.getInstance().trackEvent(mContext.get(), event, parameters);
    }

    @Override
    public int getFilterBit() {
        return AnalyticsService.Provider_AppsFlyer;
    }
}
