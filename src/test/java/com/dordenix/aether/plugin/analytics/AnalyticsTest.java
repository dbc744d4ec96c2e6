/*
 * Checks how the analytics service drives its AppsFlyer and Flurry providers, with both SDKs
 * replaced by Mockito mocks. AppsFlyerLib.getInstance returns one mock, FlurryAgent's static calls
 * are recorded, and every FlurryAgent.Builder made is a mock. Each test starts the SDK fresh, then
 * sets manifest keys, stored consent, activities, filters and calls as needed. It then verifies
 * which SDK calls happened and in what order. The tests cover initialization from the first
 * activity, session keys, the log event filter, event parameter forms and consent.
 */
package com.dordenix.aether.plugin.analytics;

import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.withSettings;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.dordenix.aether.AetherSDK;
import com.dordenix.aether.plugin.analytics.appsflyer.AppsFlyerProvider;
import com.dordenix.aether.plugin.analytics.flurry.FlurryAnalyticsProvider;
import com.dordenix.aether.plugin.consent.ConsentDialog;
import com.dordenix.aether.plugin.consent.ConsentService;
import com.dordenix.aether.plugin.consent.ConsentServiceImpl;
import com.dordenix.aether.plugin.locale.LocaleServiceImpl;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InOrder;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The analytics service with the real AppsFlyer and Flurry providers, started as a game starts
 * them; the two SDKs' calls are observed.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * The Application the services register their activity listeners with, so activities built
     * later reach them.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppsFlyerLib appsFlyer = mock(AppsFlyerLib.class);
    private MockedStatic<AppsFlyerLib> appsFlyerStatic;
    private MockedStatic<FlurryAgent> flurry;
    private MockedConstruction<FlurryAgent.Builder> flurryBuilders;
    private AnalyticsService analytics;
    private ConsentService consent;

    @Before
    public void startSdk() throws Exception {
        // Static mocks hold for this thread until closed in closeMocks.
        appsFlyerStatic = mockStatic(AppsFlyerLib.class);
        appsFlyerStatic.when(AppsFlyerLib::getInstance).thenReturn(appsFlyer);
        flurry = mockStatic(FlurryAgent.class);
        // RETURNS_SELF makes each builder method with a builder return type return the mock
        // itself, so chained setup calls keep working.
        flurryBuilders = mockConstruction(FlurryAgent.Builder.class, withSettings().defaultAnswer(RETURNS_SELF));
        // The listener list is static; clearing it keeps listeners from an earlier test's start
        // out of this one.
        ConsentDialog.listeners.clear();
        AetherSDK.initialize(app, LocaleServiceImpl.class, ConsentServiceImpl.class, AnalyticsServiceImpl.class,
                AppsFlyerProvider.class, FlurryAnalyticsProvider.class);
        analytics = (AnalyticsService) AetherSDK.getService(AnalyticsService.ID);
        consent = (ConsentService) AetherSDK.getService("consent");
    }

    @After
    public void closeMocks() {
        // Left open, a static mock makes the next test's mockStatic of the same class fail.
        appsFlyerStatic.close();
        flurry.close();
        flurryBuilders.close();
    }

    /**
     * Writes both keys into the application's manifest meta-data, which the providers read when
     * the first activity is created.
     */
    private void setApiKeys(String appsFlyerKey, String flurryKey) {
        Bundle metaData = new Bundle();
        metaData.putString("APPSFLYER_APIKEY", appsFlyerKey);
        metaData.putString("FLURRY_API_KEY", flurryKey);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    }

    /**
     * Stores a choice marked shown, with analytics set as given, in the preferences file the
     * consent service reads; commit writes before returning.
     */
    private void storeConsent(boolean analyticsAllowed) {
        app.getSharedPreferences("gdpr.dat", Context.MODE_PRIVATE).edit()
                .putBoolean("shown", true).putBoolean("analytics", analyticsAllowed).commit();
    }

    /**
     * setup runs the activity through create, start and resume, so the services hear its creation.
     */
    private Activity createActivity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Exactly one builder was made, and it built Flurry with this context and key.
     */
    private void verifyFlurryBuilt(Context context, String key) {
        assertEquals(1, flurryBuilders.constructed().size());
        verify(flurryBuilders.constructed().get(0)).build(context, key);
    }

    /**
     * Only the first activity starts the providers: AppsFlyer is given the Application and starts
     * tracking, and Flurry is built with the first activity. The second activity changes nothing,
     * since each verify expects exactly one call.
     */
    @Test
    public void providersAreInitializedWithTheFirstActivityOnly() {
        setApiKeys("af-key", "flurry-key");
        Activity first = createActivity();
        createActivity();

        verify(appsFlyer).init(eq("af-key"), any(), eq(app));
        verify(appsFlyer).startTracking(app);
        verifyFlurryBuilt(first, "flurry-key");
    }

    /**
     * A zero filter does not stop startSession, and a number in the config, 42, reaches Flurry as
     * the string "42" through getString.
     */
    @Test
    public void startSessionReachesEveryProviderWhateverTheFilter() throws Exception {
        Activity activity = createActivity();
        analytics.setLogEventFilter(0);
        analytics.startSession(new JSONObject("{\"appsflyer\": \"af-key\", \"flurry\": 42}"));

        verify(appsFlyer).init(eq("af-key"), any(), eq(app));
        verifyFlurryBuilt(activity, "42");
    }

    @Test
    public void aJsonValueThatGetStringRejectsIsLeftOut() throws Exception {
        createActivity();
        // This JSONObject throws for "flurry" only, so Flurry is skipped while AppsFlyer still
        // starts.
        analytics.startSession(new JSONObject("{\"appsflyer\": \"af-key\", \"flurry\": \"flurry-key\"}") {
            @Override
            public String getString(String name) throws JSONException {
                if (name.equals("flurry"))
                    throw new JSONException("not a string");
                return super.getString(name);
            }
        });

        verify(appsFlyer).init(eq("af-key"), any(), eq(app));
        assertTrue(flurryBuilders.constructed().isEmpty());
    }

    @Test
    public void customerIdReachesOnlyProvidersThatPassTheFilter() {
        // AppsFlyer gets a key, so it is running when the ID is set and its never check has
        // weight.
        setApiKeys("af-key", null);
        createActivity();
        // Only Flurry's bit passes, so the ID goes to Flurry alone.
        analytics.setLogEventFilter(AnalyticsService.Provider_Flurry);
        analytics.setCustomerID("player-1");

        flurry.verify(() -> FlurryAgent.setUserId("player-1"));
        verify(appsFlyer, never()).setCustomerUserId(any());
    }

    @Test
    public void everyLogEventFormReachesBothProviders() throws Exception {
        Activity activity = createActivity();
        analytics.logEvent("start");
        analytics.logEvent("level", singletonMap("name", "forest"));
        analytics.logEvent("boss", new JSONObject("{\"name\": \"troll\"}"));

        // A name-only event reaches AppsFlyer with an empty map but reaches Flurry with no map; a
        // JSONObject arrives at both as a map.
        verify(appsFlyer).trackEvent(activity, "start", new HashMap<String, Object>());
        verify(appsFlyer).trackEvent(activity, "level", singletonMap("name", (Object) "forest"));
        verify(appsFlyer).trackEvent(activity, "boss", singletonMap("name", (Object) "troll"));
        flurry.verify(() -> FlurryAgent.logEvent("start"));
        flurry.verify(() -> FlurryAgent.logEvent("level", singletonMap("name", "forest")));
        flurry.verify(() -> FlurryAgent.logEvent("boss", singletonMap("name", "troll")));
    }

    @Test
    public void eventsLoggedBeforeAnyActivityReachFlurryWithoutACrash() {
        // No activity exists yet, so AppsFlyer, whose trackEvent takes one, gets nothing while
        // Flurry logs both events.
        analytics.logEvent("boot");
        analytics.logEvent("boot", singletonMap("step", "1"));

        flurry.verify(() -> FlurryAgent.logEvent("boot"));
        flurry.verify(() -> FlurryAgent.logEvent("boot", singletonMap("step", "1")));
        verify(appsFlyer, never()).trackEvent(any(), any(), any());
    }

    @Test
    public void filterBitsPassAllOneOrNoProvider() {
        Activity activity = createActivity();
        // The default filter passes both providers, Provider_AppsFlyer passes only AppsFlyer, and
        // 0 passes neither.
        analytics.logEvent("all");
        analytics.setLogEventFilter(AnalyticsService.Provider_AppsFlyer);
        analytics.logEvent("appsflyer-only");
        analytics.setLogEventFilter(0);
        analytics.logEvent("none");

        verify(appsFlyer).trackEvent(eq(activity), eq("all"), any());
        verify(appsFlyer).trackEvent(eq(activity), eq("appsflyer-only"), any());
        verify(appsFlyer, never()).trackEvent(any(), eq("none"), any());
        flurry.verify(() -> FlurryAgent.logEvent("all"));
        flurry.verify(() -> FlurryAgent.logEvent("appsflyer-only"), never());
        flurry.verify(() -> FlurryAgent.logEvent("none"), never());
    }

    @Test
    public void appsFlyerAppliesACustomerIdSetBeforeItsInit() {
        setApiKeys("af-key", null);
        // Set before any activity, the ID is applied after init and before startTracking.
        analytics.setCustomerID("player-1");
        createActivity();

        InOrder order = inOrder(appsFlyer);
        order.verify(appsFlyer).init(eq("af-key"), any(), eq(app));
        order.verify(appsFlyer).setCustomerUserId("player-1");
        order.verify(appsFlyer).startTracking(app);
    }

    @Test
    public void analyticsRefusedAfterTheDialogStartsNeitherProvider() {
        // Forced EU with analytics refused: the keys in the manifest and in the config are both
        // ignored.
        consent.overrideIsEU(true);
        storeConsent(false);
        setApiKeys("af-key", "flurry-key");
        createActivity();
        analytics.startSession(singletonMap("flurry", "config-key"));

        verify(appsFlyer, never()).init(any(), any(), any());
        verify(appsFlyer, never()).startTracking(any());
        assertTrue(flurryBuilders.constructed().isEmpty());
    }

    @Test
    public void withdrawingConsentStopsAppsFlyerTrackingOnce() {
        consent.overrideIsEU(true);
        storeConsent(true);
        setApiKeys("af-key", null);
        Activity activity = createActivity();
        verify(appsFlyer).startTracking(app);

        // Consent is withdrawn; two showConsentDialog calls still give one stopTracking, since
        // verify expects exactly one call.
        storeConsent(false);
        consent.showConsentDialog(true);
        consent.showConsentDialog(true);

        verify(appsFlyer).stopTracking(true, activity);
    }

    @Test
    public void appsFlyerTypesEventParameters() {
        Activity activity = createActivity();
        Map<String, String> params = new HashMap<String, String>();
        params.put("level", "3");
        params.put("score", "2.5");
        params.put("name", "abc");
        // "3" arrives as Integer 3, "2.5" as Float 2.5f and "abc" stays a String; the map
        // comparison checks these types too.
        analytics.logEvent("level_complete", params);

        Map<String, Object> typed = new HashMap<String, Object>();
        typed.put("level", 3);
        typed.put("score", 2.5f);
        typed.put("name", "abc");
        verify(appsFlyer).trackEvent(activity, "level_complete", typed);
    }

    @Test
    public void flurryIsBuiltOnlyWithConsentGiven() {
        consent.overrideIsEU(true);
        setApiKeys(null, "flurry-key");
        Activity activity = createActivity();
        // In the EU with nothing stored, the session builds no Flurry.
        analytics.startSession(singletonMap("flurry", "config-key"));
        assertTrue(flurryBuilders.constructed().isEmpty());

        storeConsent(true);
        // Once consent is stored, the same call builds it, with the config key "config-key" in
        // place of the manifest's "flurry-key".
        analytics.startSession(singletonMap("flurry", "config-key"));
        verifyFlurryBuilt(activity, "config-key");
    }
}
