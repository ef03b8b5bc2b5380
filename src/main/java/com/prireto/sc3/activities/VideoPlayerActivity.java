package com.prireto.sc3.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.cellcrypt.nextgen.R;
import com.soltavia.csg4.utils.CsgFileUtils;

/**
 * An {@link AppCompatActivity} implementation for playing video attachment.
 */
public class VideoPlayerActivity extends AppCompatActivity {
    /**
     * Stays null when the intent carries no data URI, which is why onPause and onResume check it
     * before use.
     */
    public VideoView videoView;
    public MediaController mediaController;
    /**
     * This is the activity itself, used by showPlaybackError as the dialog's context.
     */
    public Context context = this;
    /**
     * Carries the playing state from onPause to onResume. It is not saved to a bundle, so it
     * resets to false when the activity is recreated.
     */
    public boolean wasPlaying = false;
    /**
     * Holds milliseconds from getCurrentPosition, e.g. 12500 resumes 12.5 seconds in. The initial
     * 0 makes the first onResume seek to the start.
     */
    public int savedPosition = 0;

    /**
     * The error listener for the video view
     */
    public MediaPlayer.OnErrorListener errorListener = (mediaPlayer, what, extra) -> {
        // show error if occurs
        showPlaybackError();
        // return true if the method handled the error
        return true;
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // call the parent method
        super.onCreate(savedInstanceState);
        // set the layout
        setContentView(R.layout.activity_video_player);
        // get the intent and extract the uri
        Uri uri = getIntent().getData();
        // check whether uri is empty
        if (uri == null) {
            // show error if occurs
            showPlaybackError();
        } else {
            // find the video view object by its id
            videoView = findViewById(R.id.video_view_main);
            // create the media controller and set the view to attach to
            mediaController = new MediaController(this);
            // set the background color for the media controller based on the resource
            mediaController.setBackgroundColor(ContextCompat.getColor(this, R.color.attachment_video_media_controller));
            // sets the video uri to be played
            videoView.setVideoURI(uri);
            // set the media controller for the video player
            videoView.setMediaController(mediaController);
            // set the error listener for the video view
            videoView.setOnErrorListener(errorListener);
            // start the video playback
            videoView.start();
            // show the media controller elements
            mediaController.show();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // clear the active flag of the file utils
        CsgFileUtils.setEnabled(false);
        // call parent method
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        // call the parent method
        super.onPause();
        // check whether the video view object is not empty
        if (videoView != null) {
            // save video playback position
            savedPosition = videoView.getCurrentPosition();
            // save pause flag
            wasPlaying = videoView.isPlaying();
            // pause the video playback
            videoView.pause();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        // call the parent method
        super.onResume();
        // check whether the video view object is not empty
        if (videoView != null) {
            // seek the saved video position
            videoView.seekTo(savedPosition);
            // check pause flag
            if(wasPlaying) {
                // start the video playback
                videoView.start();
            }
            // check whether the media controller object is not empty
            if (mediaController != null) {
                // show controller buttons
                mediaController.show();
            }
        }
    }

    /**
     * Shows error dialog.
     */
    public final void showPlaybackError() {
        // build an alert dialog
        new AlertDialog.Builder(context)
            // set the message of the alert dialog
            .setMessage("Unable to play this video")
            // add a button to allow the user to acknowledge the dialog
            .setPositiveButton(R.string.dialog_message_ok, (dialog, which) -> finish())
            // make it cancellable so that the back button can also close the dialog
            .setCancelable(true)
            // set on cancel listener for back button
            .setOnCancelListener(dialog -> finish())
            // create the dialog
            .create()
            // show the alert dialog
            .show();
    }
}
