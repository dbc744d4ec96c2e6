package com.dordenix.aether.plugin.mediation;

import org.json.JSONObject;

/**
 * Keeps a placement's config for the provider that reads it.
 */
public class ProviderSchema {

    protected JSONObject mConfig;

    public ProviderSchema(JSONObject config) {
        mConfig = config;
    }

    public JSONObject getConfig() {
        return mConfig;
    }
}
