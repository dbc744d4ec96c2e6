/*
 * Holds an in-memory copy of three consent flags that are stored in the private SharedPreferences
 * file "gdpr.dat". The constructor loads them through reload(), the setters change only the
 * fields, and apply() writes all three back.
 */
package com.dordenix.aether.plugin.consent;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;

public class ConsentPrefs {
    /**
     * The weak reference keeps prefs from holding an activity alive. reload() and apply()
     * dereference it, so the Context must still exist when they run.
     */
    private WeakReference<Context> ctx;
    private boolean isShown;
    private boolean targetedAdsAllowed;
    private boolean analyticsAllowed;

    ConsentPrefs(Context ctx) {
        this.ctx = new WeakReference<Context>(ctx);
        reload();
    }

    public boolean getGDPRDialogShown() {
        return isShown;
    }
    public void setGDPRDialogShown(boolean shown) {
        isShown = shown;
    }

    public boolean getAnalyticsAllowed() {
        return analyticsAllowed;
    }

    public void setAnalyticsAllowed(boolean allowed) {
        analyticsAllowed = allowed;
    }

    public boolean getTargetedAdsAllowed() {
        return targetedAdsAllowed;
    }

    public void setTargetedAdsAllowed(boolean allowed) {
        targetedAdsAllowed = allowed;
    }

    public void reload() {
        SharedPreferences prefs = ctx.get().getSharedPreferences("gdpr.dat", Context.MODE_PRIVATE);
        // Missing keys default to false, so a fresh install reads as not shown and with no consent
        // given.
        isShown = prefs.getBoolean("shown", false);
        analyticsAllowed = prefs.getBoolean("analytics", false);
        targetedAdsAllowed = prefs.getBoolean("targetedAds", false);
    }

    public void apply() {
        // Writes all three flags in one edit. Setter changes are lost unless this runs.
        ctx.get().getSharedPreferences("gdpr.dat", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("shown", isShown)
                .putBoolean("analytics", analyticsAllowed)
                .putBoolean("targetedAds", targetedAdsAllowed)
                .apply();
    }
}
