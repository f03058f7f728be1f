/*
 * Extends VideoView with two helpers that take and release audio focus through the system
 * AudioManager for a caller-supplied listener; the two are meant to be used as a pair around
 * playback.
 */
package com.teltario.ephotoburst.ui;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.VideoView;

public class SMVideoView extends VideoView {

    public SMVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Abandon audio focus held by the given listener.
     * */
    public void abandonAudioFocus2(AudioManager.OnAudioFocusChangeListener listener) {

            Log.i("SMVideoView", "abandon audio focus");
            AudioManager am = (AudioManager)getContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            // Pass the same listener object that was given to requestAudioFocus2, because
            // AudioManager identifies the focus request by that listener.
            am.abandonAudioFocus(listener);

    }

    /**
     * Request transient audio focus on the music stream for the given listener.
     * */
    public void requestAudioFocus2(AudioManager.OnAudioFocusChangeListener listener) {

            AudioManager am = (AudioManager)getContext()
                    .getSystemService(Context.AUDIO_SERVICE);

            // Transient gain asks for focus for a short period only, on the music stream.
            int result = am.requestAudioFocus(listener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            // A refused request is only logged: the caller is not told, and playback is not
            // stopped here.
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.e("SMVideoView","could not get audio focus");
            } else {
                Log.i("SMVideoView", "request audio focus");
            }

    }
}
