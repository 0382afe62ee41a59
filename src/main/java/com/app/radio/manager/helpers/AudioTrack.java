/*
 * Static factory only; the private constructor prevents instances. createHwAvSyncAudioTrackV21
 * turns stored format values into AudioAttributes and an AudioFormat, then builds a platform track
 * in the given audio session.
 */
package com.app.radio.manager.helpers;

import android.media.AudioAttributes;
import android.media.AudioFormat;

/**
 * Builds platform audio tracks for replaying records.
 */
public final class AudioTrack {

    private AudioTrack() {
    }

    /**
     * A streaming track with hardware A/V sync (API 21), for records of a tunneled stream.
     */
    public static android.media.AudioTrack createHwAvSyncAudioTrackV21(int sampleRate, int channelConfig,
                                                                       int encoding, int bufferSize, int sessionId) {
        // FLAG_HW_AV_SYNC requests hardware audio/video sync, which tunneled playback relies on.
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setFlags(AudioAttributes.FLAG_HW_AV_SYNC)
                .build();
        AudioFormat format = new AudioFormat.Builder()
                .setChannelMask(channelConfig)
                .setEncoding(encoding)
                .setSampleRate(sampleRate)
                .build();
        // In MODE_STREAM, data is written in chunks while the track plays; bufferSize is the
        // track's buffer in bytes.
        return new android.media.AudioTrack(attributes, format, bufferSize,
                android.media.AudioTrack.MODE_STREAM, sessionId);
    }
}
