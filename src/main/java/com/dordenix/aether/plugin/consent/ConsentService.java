/*
 * Declares the consent service: reading the consent choice, forcing or clearing the EU decision,
 * asking the user, and listeners told of the choice.
 */
package com.dordenix.aether.plugin.consent;

import android.app.Activity;

import com.dordenix.aether.core.AetherServicePlugin;

public interface ConsentService extends AetherServicePlugin {

    /**
     * Called with the user's choice. Returning false unregisters the listener.
     */
    public interface ConsentListener {
        public boolean onConsent(ConsentPrefs prefs);
    }

    public ConsentPrefs getConsentPrefs();

    public ConsentPrefs getConsentPrefs(Activity act);

    /**
     * Forces the EU decision in place of the one taken from the locale until clearIsEU.
     */
    public void overrideIsEU(boolean isEU);

    public void clearIsEU();

    public void showConsentDialog(boolean showIfAgreeRequired);

    public void registerConsentListener(ConsentListener l);

    public void unregisterConsentListener(ConsentListener l);
}
