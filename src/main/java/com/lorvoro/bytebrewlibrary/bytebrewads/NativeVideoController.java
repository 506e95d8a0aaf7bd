/*
 * Owns one ExoPlayer from preparation to release, drawing on the given SurfaceView, and mirrors
 * its state into the page. Each player event becomes a report call, which runs the shim's _native
 * with a state snapshot and an event name. While the player is playing, a self-rescheduling
 * runnable on the main thread adds a timeupdate report every 250 ms.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

/**
 * Plays the ad's media with ExoPlayer on a surface behind the page, and reports the player's state
 * and events to the page's NativeVideoShim.
 */
class NativeVideoController implements StablePlayerListener.Callbacks {
    /** Often enough for the page to see each quartile while playing. */
    private static final long POSITION_INTERVAL_MS = 250;

    private final ExoPlayer player;
    private final WebView page;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Reports once, then queues itself again; only removeCallbacks ends the chain.
     */
    private final Runnable positionReporter = new Runnable() {
        @Override
        public void run() {
            report("timeupdate");
            mainHandler.postDelayed(this, POSITION_INTERVAL_MS);
        }
    };

    NativeVideoController(Context context, SurfaceView surface, WebView page, String mediaURL) {
        this.page = page;
        player = new ExoPlayer.Builder(context).build();
        player.addListener(new StablePlayerListener(this));
        player.setVideoSurfaceView(surface);
        player.setMediaItem(MediaItem.fromUri(mediaURL));
        // Prepared but not started; playback waits for play().
        player.prepare();
    }

    void play() {
        player.play();
    }

    void pause() {
        player.pause();
    }

    void setMuted(boolean muted) {
        // Mute sets volume 0 and unmute sets full volume, and report reads _muted as volume equal
        // to 0.
        player.setVolume(muted ? 0f : 1f);
    }

    void release() {
        // Stops the timer first so that no report reads a released player.
        mainHandler.removeCallbacks(positionReporter);
        player.release();
    }

    @Override
    public void onEvents(Player player, Player.Events events) {
        if (events.contains(Player.EVENT_PLAY_WHEN_READY_CHANGED)) {
            report(player.getPlayWhenReady() ? "play" : "pause");
        }
        if (events.contains(Player.EVENT_VOLUME_CHANGED)) {
            report("volumechange");
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // The runnable is removed before it restarts, so a repeated true never runs two chains at
        // once.
        mainHandler.removeCallbacks(positionReporter);
        if (isPlaying) {
            positionReporter.run();
        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        // Ready and ended each send one report; other states send none.
        if (state == Player.STATE_READY) {
            report("durationchange");
        } else if (state == Player.STATE_ENDED) {
            report("ended");
        }
    }

    @Override
    public void onPlayerError(@NonNull PlaybackException error) {
        report("error");
    }

    /** Times go to the page in seconds, as an HTML video element gives them. */
    private void report(String event) {
        long duration = player.getDuration();
        // For 1500 ms played of 30000 ms this gives currentTime:1.5,duration:30.0; an unset
        // duration becomes NaN, the video element's value before metadata loads.
        String state = "{currentTime:" + player.getCurrentPosition() / 1000.0
            + ",duration:" + (duration == C.TIME_UNSET ? "NaN" : String.valueOf(duration / 1000.0))
            + ",paused:" + !player.getPlayWhenReady()
            + ",ended:" + (player.getPlaybackState() == Player.STATE_ENDED)
            + ",_muted:" + (player.getVolume() == 0f) + "}";
        page.evaluateJavascript("window.NativeVideoShim._native(" + state + ",'" + event + "');", null);
    }
}
