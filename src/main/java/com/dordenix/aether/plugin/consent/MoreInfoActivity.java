/*
 * Screen reached from the consent dialog's label links. It shows information text, makes the links
 * in the listed text views open when tapped, and closes when its back button is pressed. Each view
 * is null-checked, so the layout can omit any of them without a crash.
 */
package com.dordenix.aether.plugin.consent;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dordenix.aether.R;

public class MoreInfoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("");
        setContentView(R.layout.activity_more_info);

        // Make the hyperlinks in the various texts clickable.
        TextView t = findViewById(R.id.moreinfo_privacypolicy);
        // Without a movement method a TextView draws links but taps on them do nothing.
        if(t != null) t.setMovementMethod(LinkMovementMethod.getInstance());

        t = findViewById(R.id.moreinfo_appsflyer);
        if(t != null) t.setMovementMethod(LinkMovementMethod.getInstance());
        t = findViewById(R.id.moreinfo_flurry);
        if(t != null) t.setMovementMethod(LinkMovementMethod.getInstance());

        t = findViewById(R.id.moreinfo_admob);
        if(t != null) t.setMovementMethod(LinkMovementMethod.getInstance());
        t = findViewById(R.id.moreinfo_applovin);
        if(t != null) t.setMovementMethod(LinkMovementMethod.getInstance());
        t = findViewById(R.id.moreinfo_chartboost);
        if(t != null) t.setMovementMethod(LinkMovementMethod.getInstance());
        t = findViewById(R.id.moreinfo_fb);
        if(t != null) t.setMovementMethod(LinkMovementMethod.getInstance());
        t = findViewById(R.id.moreinfo_flurry);
        if(t != null) t.setMovementMethod(LinkMovementMethod.getInstance());
        t = findViewById(R.id.moreinfo_ironsrc);
        if(t != null) t.setMovementMethod(LinkMovementMethod.getInstance());
        t = findViewById(R.id.moreinfo_tapjoy);
        if(t != null) t.setMovementMethod(LinkMovementMethod.getInstance());
        t = findViewById(R.id.moreinfo_unityads);
        if(t != null) t.setMovementMethod(LinkMovementMethod.getInstance());
        t = findViewById(R.id.moreinfo_vungle);
        if(t != null) t.setMovementMethod(LinkMovementMethod.getInstance());

        Button back = findViewById(R.id.moreinfo_back_btn);
        // If the layout has no back button, only system back closes this screen.
        if(back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Finishing returns to the activity below it. When it was opened from the
                    // dialog, that is ConsentActivity with the dialog still showing.
                    MoreInfoActivity.this.finish();
                }
            });
        }
    }
}
