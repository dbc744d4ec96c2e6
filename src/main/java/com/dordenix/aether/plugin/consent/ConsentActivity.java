package com.dordenix.aether.plugin.consent;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dordenix.aether.R;

/**
 * Host screen that only shows ConsentDialog and closes once the dialog's view is torn down. The
 * consent flow runs as its own activity so the dialog can be launched from any activity.
 */
public class ConsentActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.consent_activity);
        final FragmentManager fm = getSupportFragmentManager();

        // When the dialog is dismissed, we can kill the activity, also after a
        // recreation that restores the dialog.
        fm.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewDestroyed(FragmentManager fm, Fragment f) {
                super.onFragmentViewDestroyed(fm, f);
                ConsentActivity.this.finish();

                // Clean up.
                fm.unregisterFragmentLifecycleCallbacks(this);
            }
        }, false);

        // Has it already been shown? Then don't show it again.
        final Fragment existingdlg = fm.findFragmentByTag(ConsentDialog.class.getName());
        // After recreation, such as a rotation, the fragment manager restores the dialog under
        // this tag, so showing another would stack a second copy.
        if(existingdlg != null)
            return;

        // show() commits a fragment transaction, and committing after state is saved throws
        // IllegalStateException.
        try {
            // If the state has been saved, we can't do anything yet.
            if (fm.isStateSaved())
                return;
        } catch(NoSuchMethodError e) {
            // isStateSaved() is not available; ignore error
        }

        final ConsentDialog consentdlg = new ConsentDialog();
        consentdlg.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogPopup);
        consentdlg.show(fm, ConsentDialog.class.getName());
    }
}
