/*
 * Wraps one MediaPlayer for fire-and-forget playback. startPlayback resets it, loads a URI and
 * prepares it asynchronously; the prepared listener then takes a partial wake lock and starts
 * playback. An error, or the end of non-looping playback, resets the player for the next call.
 * Other failures are swallowed, and only startPlayback retries.
 */
package com.prireto.sc3.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;

public class MediaPlayerUtil {
   public final Context context;
   public final MediaPlayer mediaPlayer;
   public int retryCount = 0;
   public MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
         try {
            // Wake mode is set before start so the CPU stays awake during playback; if it throws,
            // start is skipped too.
            MediaPlayerUtil.this.mediaPlayer.setWakeMode(MediaPlayerUtil.this.context, PowerManager.PARTIAL_WAKE_LOCK);
            MediaPlayerUtil.this.mediaPlayer.start();
         } catch (Exception e) {
         }

      }
   };
   public MediaPlayer.OnErrorListener errorListener = (mp, what, extra) -> {
      MediaPlayerUtil.this.resetPlayer();
      // Returning false tells MediaPlayer the error was not handled, so it goes on to call the
      // completion listener.
      return false;
   };
   public MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
         if (!MediaPlayerUtil.this.mediaPlayer.isLooping()) {
            MediaPlayerUtil.this.resetPlayer();
         }

      }
   };

   public MediaPlayerUtil(Context context) {
      this.context = context;
      this.mediaPlayer = new MediaPlayer();

      try {
         this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
         this.mediaPlayer.setOnPreparedListener(this.preparedListener);
         this.mediaPlayer.setOnErrorListener(this.errorListener);
         this.mediaPlayer.setOnCompletionListener(this.completionListener);
      } catch (Exception e) {
      }

   }

   public final void startPlayback(Uri uri, boolean isLooping, int audioStream, float volume) {
      try {
         // setDataSource is only valid on an idle player, so any earlier playback is stopped and
         // reset first.
         this.resetPlayer();
         this.mediaPlayer.setDataSource(this.context, uri);
         this.mediaPlayer.setAudioStreamType(audioStream);
         this.mediaPlayer.setLooping(isLooping);
         this.mediaPlayer.setVolume(volume, volume);
         this.mediaPlayer.prepareAsync();
      } catch (Exception e) {
         // Retries at full volume until the retry limit is reached, then resets the counter
         if (this.retryCount <= 10) {
            // The counter is checked before it is incremented, so from 0 one failing chain makes
            // up to 11 retries. The failure seen at 11 sets it back to 0 and stops.
            ++this.retryCount;
            this.startPlayback(uri, isLooping, audioStream, 1.0F);
         } else {
            this.retryCount = 0;
         }
      }

   }

   public void resetPlayer() {
      try {
         if (this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.stop();
         }

         this.mediaPlayer.reset();
      } catch (Exception e) {
      }

   }
}
