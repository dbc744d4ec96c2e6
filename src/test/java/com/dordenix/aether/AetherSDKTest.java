/*
 * Starts the example game activity under Robolectric with the real AppsFlyer and Flurry SDKs and
 * prints its "ExampleGame" log lines. It then checks what the game's start left behind: the three
 * services, the session in both SDKs, and a throwing lookup for an unknown id.
 */
package com.dordenix.aether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.appsflyer.AppsFlyerProperties;
import com.dordenix.aether.core.ServiceNotFoundException;
import com.dordenix.aether.example.ExampleGameActivity;
import com.dordenix.aether.plugin.analytics.AnalyticsService;
import com.dordenix.aether.plugin.consent.ConsentService;
import com.dordenix.aether.plugin.locale.LocaleService;
import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the example game on the real SDKs and prints what it logged: the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AetherSDKTest {

    @Test
    public void exampleGameStartsEveryPlugin() throws Exception {
        Robolectric.buildActivity(ExampleGameActivity.class).setup();
        // Runs work posted to the main looper, such as the web view placement's start, so its log
        // lines are printed too.
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ExampleGame"))
            System.out.println(item.tag + ": " + item.msg);

        // The services come from the initialize call in the activity's onCreate, not from the
        // test.
        assertTrue(AetherSDK.getService("analytics") instanceof AnalyticsService);
        assertTrue(AetherSDK.getService("consent") instanceof ConsentService);
        assertTrue(AetherSDK.getService("locale") instanceof LocaleService);
        // Both providers were kept and initialized with the activity: each SDK took the session.
        assertEquals("example-appsflyer-key", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY));
        // The customer ID the game set also reached AppsFlyer.
        assertEquals("player-1", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));
        assertTrue(FlurryAgent.isSessionActive());
        // getService throws rather than returning null when no plugin registered the id.
        assertThrows(ServiceNotFoundException.class, () -> AetherSDK.getService("unknown"));
    }
}
