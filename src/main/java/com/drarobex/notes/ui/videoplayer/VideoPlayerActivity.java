/*
 * Plays a local media file full screen with ExoPlayer and keeps the playback point across pauses
 * and saved state. onCreate reads the file URI and any saved window index and position. onStart,
 * and onResume when no player exists, call initializePlayer, which builds the player, seeks to the
 * remembered point and prepares the source. onPause calls releasePlayer, which copies position,
 * window index and play/pause choice into fields before dropping the player, so the next build
 * resumes from them. The listener added on each build drives the progress bar and closes the
 * screen on any playback error.
 */
package com.drarobex.notes.ui.videoplayer;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.commons.database.model.NoteUtils;

/**
 * Full-screen player for the local file named by the "STREAMING_URL_KEY" extra. A player is built
 * in onStart, or in onResume after a pause without a stop, and released in onPause.
 */
public class VideoPlayerActivity extends Activity {

  private SimpleExoPlayer player;
  private PlayerView playerView;
  private Uri streamUri;
  private ProgressBar progressBar;
  /**
   * Label of the latest playback state reported to the listener: loading, playing, paused, stopped
   * or idle.
   */
  private String playerState;
  /**
   * Display rotation read once in onCreate.
   */
  int rotation;
  /**
   * Playback position in milliseconds, written by releasePlayer or restored from the bundle; zero
   * also makes onResume skip its extra seek.
   */
  private long position = 0;
  /**
   * True so the first player starts at once; after a release it holds the play/pause choice the
   * player had.
   */
  private boolean playWhenReady = true;
  private int resumeWindowIndex = 0;
  /**
   * Bundle keys written by onSaveInstanceState; onCreate reads back only the window and position
   * keys.
   */
  private String resumeWindowKey = "resumeWindow";
  private String resumePositionKey = "resumePosition";
  private String fullscreenKey = "playerFullscreen";
  /**
   * Flipped each time onSaveInstanceState runs, then stored under fullscreenKey.
   */
  private boolean fullscreen = false;
  private Display display;

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    hideSystemUi();
    display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    rotation = display.getRotation();
    setContentView(R.layout.activity_video_player);
    playerView = findViewById(R.id.player_view);
    progressBar = findViewById(R.id.progressBar_player);
    // The getters fall back to the current field values, so a fresh launch starts at window 0,
    // position 0.
    if (savedInstanceState != null) {
      resumeWindowIndex = savedInstanceState.getInt(resumeWindowKey, resumeWindowIndex);
      position = savedInstanceState.getLong(resumePositionKey, position);
    }
    // Without this extra the activity shows a toast and finishes, and no URI is set.
    String url = getIntent().getStringExtra("STREAMING_URL_KEY");
    if (url != null) {
      streamUri = Uri.parse(url);
    } else {
      Toast.makeText(this, "Unable to stream, no media found", Toast.LENGTH_LONG).show();
      finish();
    }
    NoteUtils.sendScreenHit(VideoPlayerActivity.class.getSimpleName());
  }

  @Override protected void onStart() {
    super.onStart();
    initializePlayer();
  }

  @Override protected void onResume() {
    super.onResume();
    // A pause without a stop releases the player, so it is rebuilt here.
    if (player == null) {
      initializePlayer();
    }
    // initializePlayer has already sought to the same point; a zero position skips this second
    // seek.
    if ((position != 0) && (player != null)) {
      player.seekTo(resumeWindowIndex, position);
    }
  }

  @Override protected void onStop() {

    super.onStop();
  }

  @Override protected void onPause() {
    super.onPause();
    // Releasing here means each pause followed by resume builds a fresh player from the saved
    // fields.
    releasePlayer();
  }

  /**
   * Runs on every onStart and on an onResume that finds no player. After onPause the player is
   * always null, so a new player and listener are built each time.
   */
  private void initializePlayer() {
    // FileDataSource reads the URI as a local file, so the extra must name a file path, not a
    // network address.
    FileDataSource.Factory dataSourceFactory = new FileDataSource.Factory();
    ProgressiveMediaSource mediaSource =
        new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(streamUri);
    // The view is bound and the spinner shown only when a new player is built.
    if (player == null) {
      player = new SimpleExoPlayer.Builder(this, new DefaultRenderersFactory(this)).build();
      playerView.setPlayer(player);
      progressBar.setVisibility(View.VISIBLE);
    }
    // Play/pause choice and seek target are applied before prepare, using fields last set by
    // releasePlayer or onCreate.
    player.setPlayWhenReady(playWhenReady);
    player.seekTo(resumeWindowIndex, position);
    player.prepare(mediaSource, true, false);
    player.addListener(new Player.EventListener() {
      @Override public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
          // Buffering shows the spinner and ready hides it; ended and idle leave its visibility
          // unchanged.
          case Player.STATE_BUFFERING: {
            playerState = "PLAYER_LOADING";
            runOnUiThread(() -> showProgress());
            break;
          }
          case Player.STATE_READY: {
            playerState = playWhenReady ? "PLAYER_PLAYING" : "PLAYER_PAUSED";
            runOnUiThread(() -> hideProgress());
            break;
          }
          case Player.STATE_ENDED: {
            playerState = "PLAYER_STOPPED";
            break;
          }
          // Covers STATE_IDLE and any other state value.
          default: {
            playerState = "PLAYER_IDLE";
            break;
          }
        }
      }

      private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
      }

      private void hideProgress() {
        progressBar.setVisibility(View.INVISIBLE);
      }

      // Any playback error shows a toast and finishes the activity; onPause then releases the
      // player.
      @Override public void onPlayerError(ExoPlaybackException error) {
        Toast.makeText(VideoPlayerActivity.this, "Something went wrong", Toast.LENGTH_SHORT)
            .show();
        finish();
      }
    });
  }

  /**
   * Stores only the fields, not the live player position, so it saves what releasePlayer or
   * onCreate last recorded.
   */
  @Override protected void onSaveInstanceState(Bundle outState) {
    fullscreen = !fullscreen;
    super.onSaveInstanceState(outState);
    outState.putInt(resumeWindowKey, resumeWindowIndex);
    outState.putLong(resumePositionKey, position);
    outState.putBoolean(fullscreenKey, fullscreen);
    super.onSaveInstanceState(outState);
  }

  /**
   * Replaces the decor view's flags with SYSTEM_UI_FLAG_FULLSCREEN alone, hiding the status bar;
   * onCreate calls it before the layout is set.
   */
  public void hideSystemUi() {
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
  }


  /**
   * Copies the player's position, window and play flag into fields before release, so the next
   * initializePlayer resumes there; the null check makes extra calls do nothing.
   */
  private void releasePlayer() {
    if (player != null) {
      player.stop();
      position = player.getCurrentPosition();
      resumeWindowIndex = player.getCurrentWindowIndex();
      playWhenReady = player.getPlayWhenReady();
      playerView.setPlayer(null);
      player.release();
      // Setting null is what lets onResume detect that a new player is needed.
      player = null;
    }
  }
}
