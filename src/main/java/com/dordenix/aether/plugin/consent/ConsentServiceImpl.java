/*
 * Consent plugin service that records an activity from lifecycle callbacks and builds ConsentPrefs
 * from it. It decides whether the user is in the EU from the locale region or a manual override,
 * and launches ConsentActivity. Listener registration is passed to ConsentDialog's static list. An
 * activity must have been seen before getConsentPrefs() or showConsentDialog() is called.
 */
package com.dordenix.aether.plugin.consent;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.android.volley.RequestQueue;
import com.dordenix.aether.AetherSDK;
import com.dordenix.aether.core.ActivityLifecycleListener;
import com.dordenix.aether.discovery.AetherPlugin;
import com.dordenix.aether.discovery.AetherPluginType;
import com.dordenix.aether.plugin.locale.LocaleService;

import java.lang.ref.WeakReference;

@AetherPlugin(id="consent", type=AetherPluginType.Service)
public class ConsentServiceImpl extends ActivityLifecycleListener implements ConsentService {
    /**
     * Set by onActivityCreated, onActivityResumed or getConsentPrefs(Activity) only when it is
     * empty or its activity has been collected, so the first live activity is kept.
     */
    private WeakReference<Activity> activityRef;
    /**
     * While this flag is true, is_EU() returns isEUOverride without looking at the locale.
     */
    private boolean isEUOverrideActive;
    private boolean isEUOverride;
    /**
     * Two-letter region codes, compared case-insensitively with the region part of the locale
     * string.
     */
    private final String[] EU_countries = new String[] {
        "BE", // Belgium
        "BG", // Bulgaria
        "CZ", // Czech Republic
        "DK", // Denmark
        "DE", // Germany
        "EE", // Estonia
        "IE", // Ireland
        "GR", // Greece
        "ES", // Spain
        "FR", // France
        "HR", // Croatia
        "IT", // Italy
        "CY", // Cyprus
        "LV", // Latvia
        "LT", // Lithuania
        "LU", // Luxembourg
        "HU", // Hungary
        "MT", // Malta
        "NL", // Netherlands
        "AT", // Austria
        "PL", // Poland
        "PT", // Portugal
        "RO", // Romania
        "SI", // Slovenia
        "SK", // Slovakia
        "FI", // Finland
        "SE", // Sweden
        "GB", // United Kingdom
    };

    @Override
    public ConsentPrefs getConsentPrefs() {
        if(activityRef == null)
            throw new RuntimeException("getConsentPrefs() called before Activity creation. Please wait and try again.");

        ConsentPrefs prefs = new ConsentPrefs(activityRef.get());
        // Outside the EU, prefs that were never shown are set to full consent and saved, so later
        // calls find shown=true and skip this. Inside the EU the stored values are returned as
        // they are.
        if(is_EU() == false && prefs.getGDPRDialogShown() == false) {
            prefs.setGDPRDialogShown(true);
            prefs.setTargetedAdsAllowed(true);
            prefs.setAnalyticsAllowed(true);
            prefs.apply();
        }
        return prefs;
    }

    @Override
    public void overrideIsEU(boolean isEU) {
        isEUOverrideActive = true;
        isEUOverride = isEU;
    }

    @Override
    public void clearIsEU() {
        isEUOverrideActive = false;
    }

    // Checks if the region of the current locale is in the EU.
    private boolean is_EU() {
        if(isEUOverrideActive)
            return isEUOverride;

        try {
            String locale = ((LocaleService) AetherSDK.getService("locale")).getCurrentLocale();
            // Example: "en-GB" splits into ["en","GB"] and matches. "en" (one part) and
            // "zh-Hant-TW" (three parts) fall through to false.
            String parts[] = locale.split("-");
            if (parts.length == 2) {
                for (String euCountry : EU_countries) {
                    if (parts[1].equalsIgnoreCase(euCountry))
                        return true;
                }
            }
        } catch(Exception e) {
            // Eh, we failed to get the locale. Just return false.
        }
        return false;
    }


    @Override
    public void registerPlugin(String id, Class<?> type, Object plugin) {
    }

    @Override
    public ConsentPrefs getConsentPrefs(Activity act) {
        // The passed activity is used only when none is stored or the stored one was collected.
        if(activityRef == null || activityRef.get() == null)
            activityRef = new WeakReference<>(act);
        return getConsentPrefs();
    }

    @Override
    public Application.ActivityLifecycleCallbacks getActivityListener() {
        return this;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        super.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if(activityRef == null || activityRef.get() == null)
            activityRef = new WeakReference<Activity>(activity);
        super.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        super.onActivityStopped(activity);
    }

    @Override
    public void showConsentDialog(boolean showIfAgreeRequired) {
        // When the dialog was already shown, the listeners get the stored prefs and no dialog
        // opens. Because getConsentPrefs() auto-grants consent outside the EU, non-EU users take
        // this path in this mode.
        if(showIfAgreeRequired) {
            ConsentPrefs p = getConsentPrefs();
            if(p.getGDPRDialogShown()) {
                // Trigger the consent listeners.
                ConsentDialog.invokeConsentListeners(p);
                return;
            }
        }
        // Otherwise ConsentActivity is started from the stored activity.
        Intent i = new Intent(activityRef.get(), ConsentActivity.class);
        activityRef.get().startActivity(i);
    }

    @Override
    public void registerConsentListener(ConsentListener l) {
        ConsentDialog.registerConsentListener(l);
    }

    @Override
    public void unregisterConsentListener(ConsentListener l) {
        ConsentDialog.unregisterConsentListener(l);
    }

    @Override
    public void setRequestQueue(RequestQueue q) {

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if(activityRef == null || activityRef.get() == null)
            activityRef = new WeakReference<>(activity);
        super.onActivityCreated(activity, savedInstanceState);
    }
}
