/*
 * Shows the consent layout as a dialog that the user cannot cancel, keeps the analytics radio
 * choice and, when Accept or Decline is pressed, records the targeted-ads choice. On either button
 * it marks the dialog as shown and saves everything through ConsentPrefs.apply(). It then notifies
 * the static listener list and dismisses itself. Links in the label are redirected to
 * MoreInfoActivity. The listener list is static, so ConsentServiceImpl can register listeners
 * before any dialog exists, and every dialog instance dispatches to the same list.
 */
package com.dordenix.aether.plugin.consent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.dordenix.aether.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConsentDialog extends AppCompatDialogFragment {
    private ConsentPrefs consentPrefs;
    /**
     * Shared by all dialog instances and by ConsentServiceImpl's register and unregister methods,
     * so a listener stays registered across dialogs until it is removed here or pruned during
     * dispatch.
     */
    public static List<ConsentService.ConsentListener> listeners = new ArrayList<>();

    /**
     * Calls listeners in registration order and passes each the same prefs object. A listener that
     * returns false is removed through the iterator, so it gets no later events, while one that
     * returns true stays.
     */
    public static void invokeConsentListeners(ConsentPrefs p) {
        Iterator<ConsentService.ConsentListener> iterator = listeners.iterator();

        // Dispatch the event to all listeners. Prune them as we go along.
        while(iterator.hasNext()) {
            if (!iterator.next().onConsent(p))
                iterator.remove();
        }
    }
    public static void registerConsentListener(ConsentService.ConsentListener listener) {
        listeners.add(listener);
    }
    public static void unregisterConsentListener(ConsentService.ConsentListener listener) {
        // List.remove(Object) drops only the first equal entry, so a listener added twice stays
        // registered once.
        listeners.remove(listener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With the dialog not cancelable, back presses and outside taps do nothing, and it closes
        // through the buttons' dismiss() calls.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.consent_dialog, container, false);
        // Prefs are reloaded from storage each time the view is created. The radio group and both
        // buttons then edit this one in-memory instance.
        consentPrefs = new ConsentPrefs(getContext());

        // Replace the label's link spans so that they open MoreInfoActivity.
        TextView t = v.findViewById(R.id.consent_dlg_label3);
        CharSequence txt = t.getText();
        SpannableStringBuilder sb = new SpannableStringBuilder(txt);
        // On empty text the array is empty, the loop is skipped and the text is set back
        // unchanged.
        URLSpan[] urls = sb.getSpans(0, txt.length(), URLSpan.class);
        for(URLSpan span : urls) {
            int st = sb.getSpanStart(span);
            int end = sb.getSpanEnd(span);
            int flags = sb.getSpanFlags(span);

            // Set the span with a new handler but preserve the spans st/end/flags.
            sb.setSpan(new ClickableSpan() {
                public void onClick(View view) {
                    // getContext() is null once the fragment is detached, and a click then does
                    // nothing.
                    Context ctx = getContext();
                    if(ctx != null) {
                        Intent moreinfo = new Intent(Intent.ACTION_VIEW);
                        moreinfo.setClass(getContext(), MoreInfoActivity.class);
                        startActivity(moreinfo);
                    }
                }
            }, st, end, flags);

            // Delete the old link (no handler set)
            sb.removeSpan(span);
        }
        t.setText(sb);
        // ClickableSpan.onClick only fires when the TextView has a LinkMovementMethod.
        t.setMovementMethod(LinkMovementMethod.getInstance());

        RadioGroup statgroup = v.findViewById(R.id.consent_stat_group);
        // The radio group may be absent from the layout, and the loaded analytics value is then
        // saved unchanged.
        if(statgroup != null) {
            // The initial check is made before the listener is attached, so it does not write the
            // value back.
            if(consentPrefs.getAnalyticsAllowed())
                statgroup.check(R.id.consent_stat_agree);
            else
                statgroup.check(R.id.consent_stat_decline);
            statgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Any other id, including -1 when the group is cleared, counts as declining
                    // analytics.
                    if (checkedId == R.id.consent_stat_agree)
                        consentPrefs.setAnalyticsAllowed(true);
                    else
                        consentPrefs.setAnalyticsAllowed(false);
                }
            });
        }

        Button accept = v.findViewById(R.id.consent_dlg_accept_btn);
        accept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Accept grants targeted ads only. Analytics keeps whatever the radio group holds.
                consentPrefs.setTargetedAdsAllowed(true);
                consentPrefs.setGDPRDialogShown(true);
                // Saved before notifying, so a listener that builds new ConsentPrefs reads the new
                // values.
                consentPrefs.apply();
                invokeConsentListeners(consentPrefs);
                // Dismissing destroys the dialog's view, which triggers ConsentActivity's fragment
                // callback to finish that activity.
                dismiss();
            }
        });

        Button decline = v.findViewById(R.id.consent_dlg_decline_btn);
        decline.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Same sequence as Accept, but with targeted ads refused.
                consentPrefs.setTargetedAdsAllowed(false);
                consentPrefs.setGDPRDialogShown(true);
                consentPrefs.apply();
                invokeConsentListeners(consentPrefs);
                dismiss();
            }
        });
        return v;
    }
}
