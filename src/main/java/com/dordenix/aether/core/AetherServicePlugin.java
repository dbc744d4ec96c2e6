package com.dordenix.aether.core;

import android.app.Application;

import com.android.volley.RequestQueue;

/**
 * A service that AetherSDK keeps under its id. Its service plugins are handed to it through
 * registerPlugin.
 */
public interface AetherServicePlugin {

    public void registerPlugin(String id, Class<?> type, Object plugin);

    public void setRequestQueue(RequestQueue queue);

    /**
     * Registered with the Application, so the service learns of every activity from the first on.
     */
    public Application.ActivityLifecycleCallbacks getActivityListener();
}
