/*
 * Adapts the Media3 player listener to a smaller callback interface. Play-state changes,
 * playback-state changes, player errors and the bundled event set are forwarded to the Callbacks
 * instance. Every other notification is ignored through empty bodies. The callback reference is
 * the only state the class keeps, and a null callback turns each forwarding method into a no-op.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;

import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.exoplayer.ExoPlaybackException;

import java.util.List;

import androidx.media3.exoplayer.source.TrackGroupArray;

import androidx.media3.exoplayer.trackselection.TrackSelectionArray;

/**
 * Marks the class for the androidx Keep annotation, so code shrinking does not remove or rename it
 * or its methods.
 */
@Keep
class StablePlayerListener implements Player.Listener {

    /**
     * May be null. Each forwarding method checks it before calling, so a listener built with null
     * simply ignores everything.
     */
    private final Callbacks cb;

    StablePlayerListener(Callbacks cb) {
        this.cb = cb;
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        if (cb != null) {
            cb.onIsPlayingChanged(isPlaying);
        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        if (cb != null) {
            cb.onPlaybackStateChanged(state);
        }
    }

    @Override
    public void onPlayerError(@NonNull PlaybackException error) {
        if (cb != null) {
            cb.onPlayerError(error);
        }
    }

    public void onPlayerError(ExoPlaybackException error) {
    }

    @Override
    public void onEvents(@NonNull Player player, @NonNull Player.Events events) {
        if (cb != null) {
            cb.onEvents(player, events);
        }
    }

    /**
     * An empty body ignores seeks and other position jumps, so Callbacks receives them only as
     * part of the onEvents batch.
     */
    @Override
    public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {
    }

    public void onTracksChanged(@NonNull TrackGroupArray group, @NonNull TrackSelectionArray selection) {
    }

    @Override
    public void onAudioAttributesChanged(@NonNull AudioAttributes attributes) {
    }

    @Override
    public void onAvailableCommandsChanged(@NonNull Player.Commands availableCommands) {
    }

    @Override
    public void onCues(@NonNull List<Cue> cues) {
    }

    @Override
    public void onCues(@NonNull CueGroup cueGroup) {
    }

    @Override
    public void onDeviceInfoChanged(@NonNull DeviceInfo deviceInfo) {
    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
    }

    @Override
    public void onPlaybackParametersChanged(@NonNull PlaybackParameters playbackParameters) {
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onTimelineChanged(@NonNull Timeline timeline, int reason) {
    }

    @Override
    public void onTracksChanged(@NonNull Tracks tracks) {
    }

    @Override
    public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
    }

    @Override
    public void onDeviceVolumeChanged(int volume, boolean muted) {
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {
    }

    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
    }

    /**
     * This and the similar empty overrides below keep the default of doing nothing. Any state they
     * would report is still visible through the Player passed to onEvents.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    }

    @Override
    public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
    }

    @Override
    public void onRenderedFirstFrame() {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onSeekBackIncrementChanged(long seekBackIncrementMs) {
    }

    @Override
    public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {
    }

    public void onSeekProcessed() {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
    }

    public void onStaticMetadataChanged(List<Metadata> metadataList) {
    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {
    }

    @Override
    public void onVolumeChanged(float volume) {
    }

    /**
     * The only four notifications forwarded. An implementer that needs anything else can inspect
     * the Events set and the Player passed to onEvents.
     */
    public interface Callbacks {
        /**
         * The player is passed along with the event set, so one callback can query the current
         * state of the player that raised the events.
         */
        void onEvents(Player player, Player.Events events);

        void onIsPlayingChanged(boolean isPlaying);

        void onPlaybackStateChanged(int state);

        /**
         * Receives errors from the listener method that takes a PlaybackException. That parameter
         * type includes ExoPlaybackException, which is a subclass.
         */
        void onPlayerError(@NonNull PlaybackException error);
    }
}
