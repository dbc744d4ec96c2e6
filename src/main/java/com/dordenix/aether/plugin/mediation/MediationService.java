/*
 * Carries only the Listener through which an ad provider reports each placement's preload, start
 * and stop.
 */
package com.dordenix.aether.plugin.mediation;

import org.json.JSONObject;

public interface MediationService {

    /**
     * Handed to a provider by the game through setMediationListener; told of each placement's
     * results.
     */
    public interface Listener {
        /**
         * Preload and start each get a success call with data and a failure call with a
         * MediationError; stop has only a success call.
         */
        public void didPreload(MediationProviderBase provider, String placementName, JSONObject data);
        public void didFailToPreload(MediationProviderBase provider, String placementName, MediationError error);
        public void didStart(MediationProviderBase provider, String placementName, JSONObject data);
        public void didFailToStart(MediationProviderBase provider, String placementName, MediationError error);
        public void didStop(MediationProviderBase provider, String placementName, JSONObject data);
    }
}
