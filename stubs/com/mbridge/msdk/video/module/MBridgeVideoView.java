// Stand-in for the Mintegral ad SDK's video view: a view with a play button, wired as the real view
// wires it, that keeps the last click tag it was handed.
package com.mbridge.msdk.video.module;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class MBridgeVideoView extends FrameLayout {
    private final View playButton;
    private String lastClickTag;

    public MBridgeVideoView(Context context) {
        super(context);
        playButton = new View(context);
        playButton.setOnClickListener(new MBridgeVideoView$12$1(new MBridgeVideoView$12(this)));
        addView(playButton);
    }

    public View getPlayButton() {
        return playButton;
    }

    public String getLastClickTag() {
        return lastClickTag;
    }

    static void access$37400(MBridgeVideoView view, String tag) {
        view.lastClickTag = tag;
    }
}
