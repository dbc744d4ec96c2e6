/*
 * Fans analytics calls out to every registered provider. Providers arrive through registerPlugin
 * and are kept in a map by plugin id. The first activity-created callback stores that activity,
 * records the current thread as the main thread and initializes each provider with the activity.
 * Customer ID and event calls are wrapped in a Runnable that skips providers whose filter bit is
 * not fully set in the current filter, then run inline or posted to the activity's UI thread. JSON
 * overloads flatten their object into a string map and forward to the map overloads.
 */
package com.dordenix.aether.plugin.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.android.volley.RequestQueue;
import com.dordenix.aether.core.ActivityLifecycleListener;
import com.dordenix.aether.core.AetherPluginInitializer;
import com.dordenix.aether.discovery.AetherPlugin;
import com.dordenix.aether.discovery.AetherPluginType;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
@AetherPlugin(id = AnalyticsService.ID, type = AetherPluginType.Service)
public class AnalyticsServiceImpl extends ActivityLifecycleListener implements AnalyticsService {

    private static final String LOG_TAG = "AetherSDK#ANL";

    private WeakReference<Context> mAppContext;

    //Loaded Analytics Providers
    private Map<String,AnalyticsProvider> mProviders = new HashMap<String,AnalyticsProvider>();
    /**
     * Bit mask checked against each provider's getFilterBit. The default Provider_All is -1, with
     * all bits set, so every provider passes until setLogEventFilter narrows it.
     */
    private int filter = AnalyticsService.Provider_All;
    /**
     * Zero until onActivityCreated records the thread; until then no activity is stored, so
     * runOnMainThread runs actions inline anyway.
     */
    private long mainThreadId = 0;

    @Override
    public void startSession(final Map<String, String> config) {
        // No filter is applied here, so a session start reaches every registered provider whatever
        // setLogEventFilter was given.
        for(String key : mProviders.keySet()){
            mProviders.get(key).startSession(config);
        }
    }

    @Override
    public void startSession(JSONObject config) {
        Iterator<String> iter = config.keys();
        Map<String,String> tConfig= new HashMap<String,String>();

        // Each value is read with getString; a key whose value it rejects is left out with a
        // printed trace, and the remaining keys still go through.
        while (iter.hasNext()) {
            try {
                String key = iter.next();
                tConfig.put(key, config.getString(key));
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        startSession(tConfig);
    }

    @Override
    public void setLogEventFilter(int filter){
        this.filter = filter;
    }

    @Override
    public void setCustomerID(final String id) {
        final Runnable setCustomer = new Runnable() {
            @Override
            public void run() {
                for(String key : mProviders.keySet()){
                    AnalyticsProvider child = mProviders.get(key);
                    // A provider passes when every bit of its own filter bit is in the filter.
                    // With filter 0x02, Flurry gives 0x01 & 0x02 = 0, not 0x01, and is skipped,
                    // while AppsFlyer gives 0x02 and is called.
                    if((child.getFilterBit() & filter) == child.getFilterBit()) {
                        child.setCustomerID(id);
                    }
                }
            }
        };

        runOnMainThread(setCustomer);
    }

    @Override
    public void logEvent(final String event) {
        final Runnable action = new Runnable() {
            @Override
            public void run() {
                for (String key : mProviders.keySet()) {
                    AnalyticsProvider child = mProviders.get(key);
                    if ((child.getFilterBit() & filter) == child.getFilterBit()) {
                        child.logEvent(event);
                    }
                }
            }
        };

        runOnMainThread(action);
    }

    @Override
    public void logEvent(final String event, final Map<String, String> params) {

        final Runnable logEvent = new Runnable(){
            @Override
            public void run(){
                for(String key : mProviders.keySet()){
                    AnalyticsProvider child = mProviders.get(key);
                    if((child.getFilterBit() & filter) == child.getFilterBit()) {
                        child.logEvent(event, params);
                    }
                }
            }
        };

        runOnMainThread(logEvent);
    }

    //Run directly on the main thread or before an activity is known, otherwise post to the UI thread
    private void runOnMainThread(Runnable action) {
        // Before the first activity is seen, or once that activity has been collected, the action
        // runs on the caller's thread. The cast holds because only onActivityCreated sets
        // mAppContext, and it stores an Activity.
        if(Thread.currentThread().getId() == mainThreadId || mAppContext == null || mAppContext.get() == null) {
            action.run();
        }else{
            ((Activity)mAppContext.get()).runOnUiThread(action);
        }
    }

    @Override
    public void logEvent(String event,JSONObject params){
        Iterator<String> iter = params.keys();
        Map<String,String> tParams= new HashMap<String,String>();

        while (iter.hasNext()) {
            try {
                String key = iter.next();
                tParams.put(key, params.getString(key));
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        logEvent(event,tParams);
    }

    @Override
    public void registerPlugin(String id,Class<?> type,Object plugin){
        // Plugins of other types are ignored; registering the same id again replaces the earlier
        // provider.
        if(AnalyticsProvider.class.isAssignableFrom(type)){
            // Keyed by the plugin id that AetherSDK passes, so AppsFlyer and Flurry are both kept.
            mProviders.put(id,(AnalyticsProvider)plugin);
        }
    }

    @Override
    public void setRequestQueue(RequestQueue queue) {
    }

    @Override
    public Application.ActivityLifecycleCallbacks getActivityListener() {
        // The service acts as its own lifecycle callbacks, which is how onActivityCreated below is
        // reached.
        return this;
    }

    @AetherPluginInitializer
    public void initialize() {
    }

    @Override
    public void onActivityCreated (Activity activity, Bundle savedInstanceState){
        // Only the first created activity is used; later activities, even after this one is
        // collected, never reinitialize providers.
        if(mAppContext != null) return;
        mAppContext = new WeakReference<Context>(activity);
        // Android delivers lifecycle callbacks on the main thread, so this is the id
        // runOnMainThread compares against.
        mainThreadId = Thread.currentThread().getId();
        for (String key: mProviders.keySet()){
            mProviders.get(key).initialize(activity);
        }
    }
}
