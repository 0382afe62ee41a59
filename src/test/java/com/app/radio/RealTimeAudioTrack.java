package com.app.radio;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;

/**
 * The audio device for tests that play streams. Robolectric's AudioTrack counts every written frame
 * as played at once, so ExoPlayer drains its whole buffer in one step and an endless stream stops
 * with "Playback stuck buffering and not loading". This track plays as a device does: its head
 * moves with the (Robolectric) clock while playing, and a non-blocking write takes only what fits in
 * its buffer. Blocking writes are taken whole, as Robolectric's track takes them.
 */
@Implements(AudioTrack.class)
public class RealTimeAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private long playedFrames;
    /**
     * A value of -1 means not playing; otherwise it is the uptime up to which played frames have
     * been counted.
     */
    private long playingSinceMs = -1;

    private long writtenFrames() {
        // Robolectric's own head counts every frame as played on write, so here it yields the
        // total written.
        return super.getPlaybackHeadPosition();
    }

    private void advance() {
        if (playingSinceMs < 0) return;
        long now = SystemClock.uptimeMillis();
        // For example, 20 ms at 44100 Hz gives 882 frames.
        long frames = (now - playingSinceMs) * track.getSampleRate() / 1000;
        // Under one frame's worth of time, the start is kept so the elapsed fraction is not lost;
        // at 8000 Hz a 0 ms step would otherwise reset it.
        if (frames == 0) return;
        // The head never passes what was written, so an empty buffer stalls it instead of running
        // ahead.
        playedFrames = Math.min(writtenFrames(), playedFrames + frames);
        playingSinceMs = now;
    }

    private int frameSize() {
        int encoding = track.getAudioFormat();
        // Every other encoding counts as 2 bytes, so 16-bit stereo gives a 4-byte frame.
        int bytes = encoding == AudioFormat.ENCODING_PCM_8BIT ? 1 : encoding == AudioFormat.ENCODING_PCM_24BIT_PACKED ? 3
                : encoding == AudioFormat.ENCODING_PCM_FLOAT || encoding == AudioFormat.ENCODING_PCM_32BIT ? 4 : 2;
        return bytes * track.getChannelCount();
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        advance();
        return (int) playedFrames;
    }

    @Implementation
    @Override
    protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking) {
        if (!blocking && track.getBufferSizeInFrames() > 0) {
            advance();
            // Free space is the buffer less the frames written but not yet played. For example, a
            // 4000-frame buffer with 3000 unplayed leaves 1000 frames free.
            long free = track.getBufferSizeInFrames() - (writtenFrames() - playedFrames);
            size = (int) Math.min(size, Math.max(0, free) * frameSize());
            // Zero bytes taken tells the writer the buffer is full, so it retries later instead of
            // the whole chunk being counted as played.
            if (size == 0) return 0;
        }
        return super.native_write_native_bytes(data, position, size, format, blocking);
    }

    @Implementation
    @Override
    protected void play() {
        super.play();
        // A second play while already playing keeps the earlier start, so time already elapsed is
        // still counted.
        if (playingSinceMs < 0) playingSinceMs = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void pause() {
        // The frames played up to now are counted before the clock stops.
        advance();
        playingSinceMs = -1;
        // This runs the platform's pause itself, not the shadow's.
        Shadow.directlyOn(track, AudioTrack.class, "pause");
    }

    @Implementation
    protected void stop() {
        advance();
        playingSinceMs = -1;
        Shadow.directlyOn(track, AudioTrack.class, "stop");
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        // Written and played counts both return to zero, so the free space starts from the full
        // buffer again.
        playedFrames = 0;
    }
}
