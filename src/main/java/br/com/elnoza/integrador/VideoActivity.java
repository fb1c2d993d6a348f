/*
 * Plays the video at the "url" extra with a custom MediaController and closes when playback ends.
 * start sets up the controller, the URI and the listeners; once the player is prepared,
 * prepararTela hides the spinner, shows the video and starts the player. The controller consumes
 * the Back key, runs the back handling and finishes the activity.
 */
package br.com.elnoza.integrador;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import br.com.elnoza.integrador.utils.ActivityBase;

public class VideoActivity extends ActivityBase {
    private MediaPlayer media;
    private Bundle bundle;
    private ProgressBar progress;
    private VideoView videoview;
    private VideoPlayerController controller;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videoplayer);

        bundle = getIntent().getExtras();

        videoview = (VideoView) findViewById(R.id.videoplayer_video);
        progress = (ProgressBar) findViewById(R.id.videoplayer_progress);

        videoview.setClickable(false);

        start();
    }

    private void start() {
        // The launching intent must carry a "url" extra; Uri.parse throws NullPointerException on
        // null.
        Uri vidUri = Uri.parse(bundle.getString("url"));
        controller = new VideoPlayerController(this);

        videoview.setMediaController(controller);
        videoview.setVideoURI(vidUri);

        // Finishing on completion makes the screen close after a single playback.
        videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The prepared player is kept so prepararTela can start it directly.
                media = mp;
                prepararTela();
            }
        });

        // Called before preparation; VideoView records the request and begins playback once the
        // player is prepared.
        videoview.start();
    }

    private void prepararTela() {
        progress.setVisibility(View.INVISIBLE);
        videoview.setVisibility(View.VISIBLE);
        media.start();
    }

    /**
     * MediaController consumes key events while it is showing, so Back is handled here to make it
     * close the player.
     */
    private class VideoPlayerController extends MediaController {
        private Activity activity;

        public VideoPlayerController(Activity hostActivity) {
            super(hostActivity);
            activity = hostActivity;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // It acts only on ACTION_UP so that one press triggers once; the matching
                // ACTION_DOWN is still consumed by the true return.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    activity.onBackPressed();
                    activity.finish();
                }
                return true;
            } else {
                // Keys other than Back keep the default controller behaviour.
                return super.dispatchKeyEvent(event);
            }
        }
    }
}
