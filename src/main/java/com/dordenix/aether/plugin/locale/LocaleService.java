package com.dordenix.aether.plugin.locale;

import com.dordenix.aether.core.AetherServicePlugin;

public interface LocaleService extends AetherServicePlugin {

    /**
     * The current locale as "language-REGION", for example "de-DE".
     */
    public String getCurrentLocale();
}
