package com.dordenix.aether.plugin.mediation;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup that shows an ad view over an activity. Only a dismissal by the user, such as the back
 * key, reaches the OnDismissListener; hide and destroy take the popup away without it.
 */
public class AetherBannerAd {

    private final Activity mActivity;
    private final PopupWindow mPopup;
    private PopupWindow.OnDismissListener mOnDismissListener;
    private boolean mHiding = false;
    private int mGravity = Gravity.CENTER;

    public AetherBannerAd(Activity activity) {
        mActivity = activity;
        mPopup = new PopupWindow(activity);
        setLightBox(false);
        mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (!mHiding && mOnDismissListener != null)
                    mOnDismissListener.onDismiss();
            }
        });
    }

    public void setFullScreen(boolean fullScreen) {
        int size = fullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        mPopup.setWidth(size);
        mPopup.setHeight(size);
    }

    public void setFocusable(boolean focusable) {
        mPopup.setFocusable(focusable);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    /**
     * Dims what is behind the popup with a translucent black background.
     */
    public void setLightBox(boolean lightBox) {
        mPopup.setBackgroundDrawable(new ColorDrawable(lightBox ? 0x99000000 : Color.TRANSPARENT));
    }

    public void setAdView(View view, String position) {
        mPopup.setContentView(view);
        mGravity = "topLeft".equals(position) ? Gravity.TOP | Gravity.LEFT : Gravity.CENTER;
    }

    public void show() {
        mHiding = false;
        mPopup.showAtLocation(mActivity.getWindow().getDecorView(), mGravity, 0, 0);
    }

    public void hide() {
        dismiss(false);
    }

    /**
     * Hides the popup and lets go of its ad view.
     */
    public void destroy() {
        dismiss(true);
    }

    private void dismiss(final boolean release) {
        // Window changes belong on the UI thread; a game may call in on another one.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mHiding = true;
                mPopup.dismiss();
                if (release)
                    mPopup.setContentView(null);
            }
        });
    }
}
