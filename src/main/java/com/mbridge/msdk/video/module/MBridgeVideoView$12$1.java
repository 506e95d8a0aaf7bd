/*
 * Click listener that reports each click by passing the label "video_play_click" and the owning
 * video view to a static MBridgeVideoView helper.
 */
package com.mbridge.msdk.video.module;

import android.view.View;

import com.mbridge.msdk.widget.ViewClickListener;

final class MBridgeVideoView$12$1 extends ViewClickListener {
   /**
    * Outer object whose this$0 field supplies the video view the click is reported against.
    */
   final MBridgeVideoView$12 this$1;

   MBridgeVideoView$12$1(MBridgeVideoView$12 outer) {
      this.this$1 = outer;
   }

   @Override
   protected final void onViewClicked(View view) {
      MBridgeVideoView.access$37400(this.this$1.this$0, "video_play_click");
   }
}
