// Stand-in for the ShareEverywhere library's ShareView, which can't be had here because no
// registry serves it: a share button that, when tapped, tells its listener and hands the share
// intents to the app the user picks in the system chooser.
package com.gartebex.shareeverywhere;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import java.util.Arrays;

public class ShareView extends ImageButton {

    public interface OnShareTargetSelectedListener {
        void onShareTargetSelected(ShareView shareView, Intent intent);
    }

    private Intent[] shareIntents;
    private OnShareTargetSelectedListener listener;

    public ShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getDrawable() == null) {
            setImageResource(android.R.drawable.ic_menu_share);
        }
        if (getContentDescription() == null) {
            setContentDescription("Share");
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                share();
            }
        });
    }

    /**
     * The chooser lists the apps for the last intent; the ones before it are offered first.
     */
    public void setShareIntent(Intent[] shareIntents) {
        this.shareIntents = shareIntents;
    }

    public void setOnShareTargetSelectedListener(OnShareTargetSelectedListener listener) {
        this.listener = listener;
    }

    private void share() {
        if (shareIntents == null || shareIntents.length == 0) {
            return;
        }
        Intent chooser = Intent.createChooser(shareIntents[shareIntents.length - 1], null);
        if (shareIntents.length > 1) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, Arrays.copyOf(shareIntents, shareIntents.length - 1));
        }
        // The view may live in a window that no activity owns (the lock screen overlay).
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (listener != null) {
            listener.onShareTargetSelected(this, chooser);
        }
        getContext().startActivity(chooser);
    }
}
