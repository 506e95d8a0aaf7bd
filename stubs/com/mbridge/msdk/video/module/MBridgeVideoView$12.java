// Stand-in for the Mintegral ad SDK's MBridgeVideoView$12: the holder of the play button's click
// listener, which keeps its outer video view.
package com.mbridge.msdk.video.module;

final class MBridgeVideoView$12 {
    final MBridgeVideoView this$0;

    MBridgeVideoView$12(MBridgeVideoView outer) {
        this.this$0 = outer;
    }
}
