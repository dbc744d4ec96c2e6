package com.dordenix.aether.plugin.analytics;

import android.content.Context;

import java.util.Map;

/**
 * An analytics engine that the analytics service drives. getFilterBit is its bit in the service's
 * log event filter.
 */
public interface AnalyticsProvider {

    public void initialize(Context context);

    public void setCustomerID(String id);

    public void startSession(Map<String, String> config);

    public void logEvent(String event);

    public void logEvent(String event, Map<String, String> params);

    public int getFilterBit();
}
