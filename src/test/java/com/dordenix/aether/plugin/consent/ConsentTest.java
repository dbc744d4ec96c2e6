/*
 * Checks the consent service with only the locale and consent services started. It covers where
 * the consent choice comes from inside and outside the EU, and how the EU decision follows the
 * default locale or an override. It also covers when showConsentDialog tells listeners or starts
 * ConsentActivity, what the consent screen stores, and the more-info screen its label link opens.
 * Listeners record what they hear in heard, and the default locale is reset after each test.
 */
package com.dordenix.aether.plugin.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.dordenix.aether.AetherSDK;
import com.dordenix.aether.R;
import com.dordenix.aether.plugin.locale.LocaleServiceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The consent service and its screens, started as a game starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    private ConsentService consent;
    /**
     * Each entry is a listener's name followed by "+analytics" and "+ads" for what was allowed.
     */
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void startSdk() throws Exception {
        // The listener list is static, so listeners from earlier tests are dropped first.
        ConsentDialog.listeners.clear();
        AetherSDK.initialize(RuntimeEnvironment.getApplication(), LocaleServiceImpl.class, ConsentServiceImpl.class);
        consent = (ConsentService) AetherSDK.getService("consent");
    }

    @After
    public void restoreLocale() {
        // Tests change the default locale; US is put back so later tests start outside the EU.
        Locale.setDefault(Locale.US);
    }

    private Activity createActivity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * keep becomes onConsent's result, so false drops the listener after its first call.
     */
    private ConsentService.ConsentListener listener(final String name, final boolean keep) {
        return new ConsentService.ConsentListener() {
            @Override
            public boolean onConsent(ConsentPrefs prefs) {
                heard.add(name + (prefs.getAnalyticsAllowed() ? "+analytics" : "") + (prefs.getTargetedAdsAllowed() ? "+ads" : ""));
                return keep;
            }
        };
    }

    /**
     * Asks for consent again, as from a game's settings, and opens the screen the service starts;
     * rotated, the screen is recreated with its dialog restored.
     */
    private ConsentActivity openConsentScreen(Activity game, boolean rotated) {
        // With false the screen is started even when a choice is stored, as the second opening in
        // the save test shows.
        consent.showConsentDialog(false);
        // The service starts the screen from the game activity, whose shadow records the intent.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(ConsentActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<ConsentActivity> screen = Robolectric.buildActivity(ConsentActivity.class, started).setup();
        // Runs posted work so the consent dialog fragment is on screen.
        shadowOf(Looper.getMainLooper()).idle();
        if (rotated)
            screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    private View dialogView(ConsentActivity screen) {
        // The dialog fragment is shown under its class name as tag.
        return screen.getSupportFragmentManager().findFragmentByTag(ConsentDialog.class.getName()).getView();
    }

    @Test
    public void outsideTheEuEverythingIsAllowedAndStoredAsShown() {
        // With no activity created yet, getConsentPrefs throws.
        assertThrows(RuntimeException.class, () -> consent.getConsentPrefs());
        Activity activity = createActivity();
        ConsentPrefs prefs = consent.getConsentPrefs();

        // Outside the EU every flag is true, and the shown flag is also written to storage, as the
        // fresh ConsentPrefs proves.
        assertTrue(prefs.getGDPRDialogShown() && prefs.getAnalyticsAllowed() && prefs.getTargetedAdsAllowed());
        assertTrue(new ConsentPrefs(activity).getGDPRDialogShown());
    }

    @Test
    public void inTheEuTheStoredChoiceIsGiven() {
        consent.overrideIsEU(true);
        Activity activity = createActivity();
        assertFalse(consent.getConsentPrefs().getGDPRDialogShown());

        ConsentPrefs stored = new ConsentPrefs(activity);
        stored.setGDPRDialogShown(true);
        stored.setAnalyticsAllowed(true);
        stored.apply();
        // The stored choice comes back as saved: analytics on and targeted ads off.
        ConsentPrefs prefs = consent.getConsentPrefs();
        assertTrue(prefs.getGDPRDialogShown() && prefs.getAnalyticsAllowed());
        assertFalse(prefs.getTargetedAdsAllowed());
    }

    @Test
    public void euComesFromTheLocaleUnlessOverridden() {
        createActivity();
        // Each of these locales counts as EU, so with nothing stored the dialog reads as not
        // shown.
        for (String locale : new String[] {"de-DE", "el-GR", "pl-PL", "pt-PT", "en-GB"}) {
            Locale.setDefault(Locale.forLanguageTag(locale));
            assertFalse(locale, consent.getConsentPrefs().getGDPRDialogShown());
        }

        Locale.setDefault(Locale.US);
        // Under US the override alone makes it EU; clearing it returns to not EU, where shown is
        // true.
        consent.overrideIsEU(true);
        assertFalse(consent.getConsentPrefs().getGDPRDialogShown());
        consent.clearIsEU();
        assertTrue(consent.getConsentPrefs().getGDPRDialogShown());
    }

    @Test
    public void showConsentDialogAsksOnlyWithoutAStoredChoice() {
        consent.overrideIsEU(true);
        Activity game = createActivity();
        ConsentService.ConsentListener unregistered = listener("unregistered", true);
        consent.registerConsentListener(listener("kept", true));
        consent.registerConsentListener(listener("once", false));
        consent.registerConsentListener(unregistered);
        consent.unregisterConsentListener(unregistered);

        // In the EU with nothing stored, true starts the screen and tells no listener.
        consent.showConsentDialog(true);
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(ConsentActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(heard.isEmpty());

        consent.clearIsEU();
        // Outside the EU all is allowed. The first call tells kept and once, the second only kept,
        // since once returned false; the unregistered listener is never told.
        consent.showConsentDialog(true);
        consent.showConsentDialog(true);
        assertEquals(Arrays.asList("kept+analytics+ads", "once+analytics+ads", "kept+analytics+ads"), heard);
        // Neither call started a screen.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void consentScreenSavesTheChoiceTellsTheListenersAndCloses() {
        consent.overrideIsEU(true);
        Activity game = createActivity();
        consent.registerConsentListener(listener("listener", true));
        ConsentActivity screen = openConsentScreen(game, false);
        // Analytics agreed to and targeted ads declined; after both, the screen saves the choice
        // and finishes.
        dialogView(screen).findViewById(R.id.consent_stat_agree).performClick();
        dialogView(screen).findViewById(R.id.consent_dlg_decline_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ConsentPrefs stored = new ConsentPrefs(screen);
        assertTrue(stored.getGDPRDialogShown() && stored.getAnalyticsAllowed());
        assertFalse(stored.getTargetedAdsAllowed());
        assertTrue(screen.isFinishing());

        // Second pass, rotated: the restored dialog still saves, here with analytics declined and
        // targeted ads accepted.
        screen = openConsentScreen(game, true);
        dialogView(screen).findViewById(R.id.consent_stat_decline).performClick();
        dialogView(screen).findViewById(R.id.consent_dlg_accept_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        stored = new ConsentPrefs(screen);
        assertFalse(stored.getAnalyticsAllowed());
        assertTrue(stored.getTargetedAdsAllowed());
        assertTrue(screen.isFinishing());

        // The kept listener heard each saved choice once.
        assertEquals(Arrays.asList("listener+analytics", "listener+ads"), heard);
    }

    @Test
    public void theLabelLinkOpensMoreInfoWhoseLinksAreLiveAndBackCloses() {
        ConsentActivity screen = openConsentScreen(createActivity(), false);
        TextView label = dialogView(screen).findViewById(R.id.consent_dlg_label3);
        // The label holds exactly one link, which starts MoreInfoActivity when clicked.
        ClickableSpan[] links = ((Spanned) label.getText()).getSpans(0, label.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(label);

        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(MoreInfoActivity.class.getName(), started.getComponent().getClassName());
        MoreInfoActivity moreInfo = Robolectric.buildActivity(MoreInfoActivity.class, started).setup().get();
        TextView appsFlyer = moreInfo.findViewById(R.id.moreinfo_appsflyer);
        // The AppsFlyer text carries one URL span and a link movement method, so the link responds
        // to taps.
        assertTrue(appsFlyer.getMovementMethod() instanceof LinkMovementMethod);
        assertEquals(1, ((Spanned) appsFlyer.getText()).getSpans(0, appsFlyer.length(), URLSpan.class).length);
        // The back button finishes the more-info screen.
        moreInfo.findViewById(R.id.moreinfo_back_btn).performClick();
        assertTrue(moreInfo.isFinishing());
    }
}
