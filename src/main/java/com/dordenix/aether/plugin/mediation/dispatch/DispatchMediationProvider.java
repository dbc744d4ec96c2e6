/*
 * A mediation provider with no setup: preload stores each placement's data and reports the preload
 * at once. start looks that data up and reports a start followed at once by a stop, or reports a
 * "Placement not found." failure when the placement was never preloaded. Every listener call is
 * skipped while no listener is set.
 */
package com.dordenix.aether.plugin.mediation.dispatch;

import android.content.Context;

import com.dordenix.aether.discovery.AetherPlugin;
import com.dordenix.aether.discovery.AetherPluginType;
import com.dordenix.aether.plugin.mediation.MediationError;
import com.dordenix.aether.plugin.mediation.MediationProviderBase;
import com.dordenix.aether.plugin.mediation.MediationService;

import java.util.HashMap;

import org.json.JSONObject;

@AetherPlugin(id = "dispatch",
        svc = "mediation",
        type = AetherPluginType.ServicePlugin)
public class DispatchMediationProvider extends MediationProviderBase {

    /**
     * Keyed by placement name, so a later preload replaces earlier data. Nothing here ever removes
     * an entry, so one preload allows any number of starts.
     */
    private HashMap<String, JSONObject> requests = new HashMap<String, JSONObject>();

    private MediationService.Listener listener;

    @Override
    public void setMediationListener(MediationService.Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean initWithData(Context c, JSONObject data) {
        return true;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void preload(String placementName, JSONObject data) {
        requests.put(placementName, data);
        if (listener != null)
            listener.didPreload(this, placementName, data);
    }

    @Override
    public void start(String placementName, JSONObject data) {
        // The data passed to start is ignored, and the listener receives the data stored by
        // preload instead.
        JSONObject storedData = requests.get(placementName);
        if (storedData != null) {
            if (listener != null)
                listener.didStart(this, placementName, storedData);
            if (listener != null)
                listener.didStop(this, placementName, storedData);
        } else {
            if (listener != null)
                listener.didFailToStart(this, placementName, new MediationError(0, 8, null, "Placement not found."));
        }
    }
}
