package com.dordenix.aether.plugin.mediation;

import android.content.Context;

import org.json.JSONObject;

/**
 * An ad network behind the mediation service. Placements are preloaded, then started; results go
 * to the listener.
 */
public abstract class MediationProviderBase {

    public abstract void setMediationListener(MediationService.Listener listener);

    public abstract boolean initWithData(Context c, JSONObject data);

    public abstract boolean isReady();

    public abstract void preload(String placementName, JSONObject data);

    public abstract void start(String placementName, JSONObject data);

    /**
     * Providers whose placements finish by themselves keep this empty body.
     */
    public void stop(String placementName) {
    }
}
