/*
 * Serves as the "locale" service and reports the device's default locale. It takes no plugins,
 * ignores the Volley queue, and hands itself to the Application as an activity listener whose
 * callbacks all stay empty.
 */
package com.dordenix.aether.plugin.locale;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.dordenix.aether.core.ActivityLifecycleListener;
import com.dordenix.aether.discovery.AetherPlugin;
import com.dordenix.aether.discovery.AetherPluginType;

import java.util.Locale;

@AetherPlugin(id = "locale", type = AetherPluginType.Service)
public class LocaleServiceImpl extends ActivityLifecycleListener implements LocaleService {

    @Override
    public String getCurrentLocale() {
        // The device's default locale as a language tag, such as "de-DE", or "en" with no region.
        return Locale.getDefault().toLanguageTag();
    }

    /**
     * Any plugin naming "locale" as its svc is accepted and dropped.
     */
    @Override
    public void registerPlugin(String id, Class<?> type, Object plugin) {
    }

    @Override
    public void setRequestQueue(RequestQueue queue) {
    }

    @Override
    public Application.ActivityLifecycleCallbacks getActivityListener() {
        return this;
    }
}
