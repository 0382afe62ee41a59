package com.app.radio.manager.helpers;

import com.app.radio.manager.RecordManager;
import com.app.radio.models.AudioFormat;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.ForwardingAudioSink;
import com.google.android.exoplayer2.util.Util;

import java.nio.ByteBuffer;

/**
 * Plays through the wrapped sink. The format of each configuration goes to RecordManager, and while
 * recording, the PCM bytes the sink takes are appended to the record.
 */
public class RecordAudioSink extends ForwardingAudioSink {

    /**
     * These mirror the last values given to this sink, so configure can copy them into the
     * record's format.
     */
    private boolean tunneling = false;
    private int streamType = C.STREAM_TYPE_DEFAULT;
    private int audioSessionId = C.AUDIO_SESSION_ID_UNSET;

    public RecordAudioSink(AudioSink sink) {
        super(sink);
    }

    @Override
    public void configure(Format inputFormat, int specifiedBufferSize, int[] outputChannels)
            throws ConfigurationException {
        // Configured first, so a rejected format throws before RecordManager is told.
        super.configure(inputFormat, specifiedBufferSize, outputChannels);
        // The record holds the PCM as it enters the sink, so it is described by the input format.
        AudioFormat audioFormat = new AudioFormat();
        audioFormat.tunneling = tunneling;
        audioFormat.streamType = streamType;
        audioFormat.sampleRateInHz = inputFormat.sampleRate;
        // Channel count to an AudioTrack mask, e.g. 2 channels give CHANNEL_OUT_STEREO.
        audioFormat.channelConfig = Util.getAudioTrackChannelConfig(inputFormat.channelCount);
        audioFormat.outputEncoding = inputFormat.pcmEncoding;
        audioFormat.bufferSize = android.media.AudioTrack.getMinBufferSize(
                audioFormat.sampleRateInHz, audioFormat.channelConfig, audioFormat.outputEncoding);
        audioFormat.audioSessionId = audioSessionId;
        RecordManager.getInstance().setPlayingRadioFormat(audioFormat);
    }

    @Override
    public boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount)
            throws InitializationException, WriteException {
        // Not recording: the buffer goes straight to the wrapped sink.
        if (!RecordManager.getInstance().getRecordState()) {
            return super.handleBuffer(buffer, presentationTimeUs, encodedAccessUnitCount);
        }
        // The sink may take only part of the buffer and get the rest in a later call, so only the
        // bytes it took in this call are recorded, read through a copy of the buffer.
        ByteBuffer played = buffer.duplicate();
        boolean handled = super.handleBuffer(buffer, presentationTimeUs, encodedAccessUnitCount);
        // The duplicate shares the bytes but keeps the old position, so played spans exactly what
        // the sink consumed, e.g. position 0 to 1,024 of a 4,096-byte buffer records 1,024 bytes.
        played.limit(buffer.position());
        RecordManager.getInstance().appendBuffer(played);
        return handled;
    }

    @Override
    public void setAudioAttributes(AudioAttributes audioAttributes) {
        super.setAudioAttributes(audioAttributes);
        // Stored for the next configure; media usage maps to STREAM_MUSIC.
        streamType = Util.getStreamTypeForAudioUsage(audioAttributes.usage);
    }

    @Override
    public void setAudioSessionId(int audioSessionId) {
        super.setAudioSessionId(audioSessionId);
        this.audioSessionId = audioSessionId;
    }

    @Override
    public void enableTunnelingV21() {
        super.enableTunnelingV21();
        // Reaches the record's format at the next configure, not one already sent.
        tunneling = true;
    }

    @Override
    public void disableTunneling() {
        super.disableTunneling();
        tunneling = false;
    }
}
