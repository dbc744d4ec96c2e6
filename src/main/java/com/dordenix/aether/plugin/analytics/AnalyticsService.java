package com.dordenix.aether.plugin.analytics;

import com.dordenix.aether.core.AetherServicePlugin;

import java.util.Map;

import org.json.JSONObject;

public interface AnalyticsService extends AetherServicePlugin {

    public static final String ID = "analytics";

    /**
     * Filter values are bit flags. -1 has every bit set, so a filter of Provider_All passes every
     * provider.
     */
    public static final int Provider_All = -1;
    public static final int Provider_Flurry = 0x01;
    public static final int Provider_AppsFlyer = 0x02;

    /**
     * Initialize the plugin, gather configuration data necessary to track the user
     * with appropriate analytics engines.
     *
     * Configuration data may also be provided by the resources folder or the manifest XML file.
     *
     * @param config A Hash map object storing the configuration
     */
    public void startSession(Map<String, String> config);
    /**
     * Same as the Map form, with each value read as a string.
     */
    public void startSession(JSONObject config);

    /**
     * Set the customer ID that should be used for user analytics tracking
     *
     * @param id Customer ID for user analytics tracking
     */
    public void setCustomerID(String id);

    /**
     * Track an event by its event signifier. This event will be tagged with no additional data.
     *
     * @param event Signifier for the event
     */
    public void logEvent(String event);

    /**
     * Track an event by its event signifier. This event will be tagged with the provided data
     *
     * @param event Signifier for the event
     * @param params Additional Parameters that should be tagged with the event
     */
    public void logEvent(String event,Map<String,String> params);
    public void logEvent(String event,JSONObject params);

    /**
     * A provider gets customer IDs and events only when its whole filter bit is set in filter. For
     * example, a filter of 0x02 passes AppsFlyer but not Flurry.
     */
    public void setLogEventFilter(int filter);

}
