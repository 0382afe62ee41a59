package com.app.radio.manager.helpers;

import android.content.Context;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.audio.AudioSink;

/**
 * ExoPlayer's default renderers, with an audio sink that also feeds the played PCM to RecordManager.
 */
public class MyRenderersFactory extends DefaultRenderersFactory {

    public MyRenderersFactory(Context context) {
        super(context);
    }

    @Override
    protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput,
                                       boolean enableAudioTrackPlaybackParams, boolean enableOffload) {
        // The default sink is built first and wrapped, so playback is unchanged and
        // RecordAudioSink only sees the PCM on its way through.
        return new RecordAudioSink(super.buildAudioSink(context, enableFloatOutput,
                enableAudioTrackPlaybackParams, enableOffload));
    }
}
