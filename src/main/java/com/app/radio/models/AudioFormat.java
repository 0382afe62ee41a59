package com.app.radio.models;

/**
 * Format of the playing stream's AudioTrack, copied into each Record so the raw .pcm file can be
 * played back. Not a database entity.
 */
public class AudioFormat {
    public boolean tunneling;
    /**
     * streamType, channelConfig and outputEncoding hold AudioManager and AudioFormat constants,
     * not counts.
     */
    public int streamType;
    public int sampleRateInHz;
    public int channelConfig;
    public int outputEncoding;
    /**
     * In bytes, from AudioTrack.getMinBufferSize.
     */
    public int bufferSize;
    public int audioSessionId;
}
