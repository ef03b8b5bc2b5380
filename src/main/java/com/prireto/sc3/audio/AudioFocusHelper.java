/*
 * Asks for transient exclusive audio focus for a given stream type and, whenever focus is lost
 * outright or transiently, asks again with the same type. requestFocus stores the type so
 * onAudioFocusChange can repeat the request.
 */
package com.prireto.sc3.audio;

import android.content.Context;
import android.media.AudioManager;

import com.prireto.sc3.MainApplication;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    public AudioManager audioManager = (AudioManager)MainApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
    public int focusType;

    public boolean requestFocus(int focusType) {
        this.focusType = focusType;
        return audioManager.requestAudioFocus(this, focusType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange){
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Losses that allow ducking match no case and are not re-requested.
                requestFocus(focusType);
                break;
        }
    }
}
