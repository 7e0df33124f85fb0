/*
 * Wraps a single MediaPlayer and mirrors its lifecycle in the integer state field, so a caller can
 * ask for playback at any moment. Construction either loads the sound chosen in preferences and
 * starts asynchronous preparation, or first plays a silence clip. The silence clip's completion
 * listener then loads the chosen sound with playWhenPrepared set, so that sound starts as soon as
 * it is ready. playSound picks a route from state, and startPlayback installs the completion
 * listener that releases audio focus and notifies the playback listener. The player object is the
 * lock that guards state and playWhenPrepared across listener callbacks, and after release the
 * wrapped player cannot be reused.
 */
package it.torvetro.blipblip.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;

import it.torvetro.blipblip.BlipController;
import it.torvetro.blipblip.R;
import it.torvetro.blipblip.settings.ConfigStore;

import java.io.IOException;
import java.util.Arrays;

/**
 * Wrapper class for MediaPlayer, with internal state tracking and utility
 * methods.
 */
public class SoundPlayer {

  /**
   * Besides playing audio, this instance is the monitor for every synchronized block in the class,
   * including those inside the MediaPlayer callbacks.
   */
  private final MediaPlayer player = new MediaPlayer();
  private ErrorListener errorListener;
  private CompletionListener playbackListener, silenceListener;
  private PreparedListener preparedListener;
  /**
   * silent is fixed at construction. silenceInProgress stays true until the silence clip
   * completes, and while it is true playback completion neither releases focus nor calls
   * playbackListener. hasAudioFocus makes releaseAudioFocus abandon a request only once.
   */
  private boolean silent, silenceInProgress, hasAudioFocus = false;
  private AudioManager.OnAudioFocusChangeListener focusListener;
  /**
   * Both indexes are set to the stored preference index each time a sound source is configured.
   */
  private int soundIndex, savedSoundIndex;
  /**
   * Set to 1 by playSound and tested by the error-state branch of the playback completion
   * listener.
   */
  int playRequests = 0;

  /**
   * Player state: 0 idle, 1 initialized, 2 preparing, 3 prepared, 4 started,
   * 5 playback completed, 8 error.
   */
  int state = 0;

  /**
   * @param isSilent whether to play silence first before setting up the
   *          selected sound
   */
  public SoundPlayer(Context context, boolean isSilent) {
    silent = isSilent;
    // While the silence clip is pending, playback completions are kept away from the playback
    // listener.
    silenceInProgress = silent;
    setupSource(context);
  }

  private void setupSource(final Context context) {
    AppLogger.verbose("SMP", "c");
    try {
      if (silent) {
        AppLogger.debug("SMP", "initiating silence");
        setSilenceSource(context);
      } else {
        setSoundSource(context);
      }
    } catch (IOException e) {
      // A failure here is only logged. reset has already put state at 0, so the next playSound
      // rebuilds the source.
      AppLogger.error("SMP", Arrays.toString(e.getStackTrace()));
    }
  }

  public void applyStreamType(Context context) {
    int stream = BlipController.getAudioStream(context);
    player.setAudioStreamType(stream);
    AppLogger.verbose("SMP", "stream " + stream);
  }

  /**
   * @param volume the volume to be set (0.0 mute to 1.0 max). Set to -1 to load
   *          from settings.
   */
  public void setVolume(Context context, float volume) {
    // Any negative value, such as the -1 passed by applyDefaultVolume, means the stored volume is
    // used.
    if (volume < 0)
      volume = BlipController.getStoredVolume(context);
    AppLogger.verbose("SMP", "sv " + volume);
    // In the error state the player is rebuilt synchronously (reset, configure, blocking prepare)
    // before the volume is applied. If prepare fails again, state stays 8 and the volume is not
    // set. The nested setDataSource calls setVolume itself, but by then state is 1, so this branch
    // does not recurse.
    if (state == 8) {
      AppLogger.error("SMP", "Tried setting volume while error in media player: ");
      try {
        setDataSource(context, true, false);
        prepare();
        if (state != 8)
          player.setVolume(volume, volume);
        else
          AppLogger.error("SMP", "Tried reinitialize MediaPlayer for volume change, but it "
              + "failed again.");
      } catch (IOException e) {
        AppLogger.error("SMP", Arrays.toString(e.getStackTrace()));
      }
    } else
      player.setVolume(volume, volume);
  }

  /**
   * Pretty much the same as setVolume, with the volume loaded from settings.
   */
  public void applyDefaultVolume(Context context) {
    setVolume(context, -1);
  }

  /**
   * Blocking preparation: success moves state to 3 and an IOException moves it to 8, so callers
   * can check state right after the call.
   */
  void prepare() {
    AppLogger.verbose("SMP", "p");
    try {
      player.prepare();
      state = 3;
    } catch (IOException e) {
      AppLogger.error("SMP", Arrays.toString(e.getStackTrace()));
      state = 8;
    }
  }

  /**
   * Prepare the sound for playback, asynchronously. Plays the sound once
   * prepared if playback was requested meanwhile.
   */
  void prepareAsync(final Context context) {
    AppLogger.verbose("SMP", "pA");
    synchronized (player) {
      // State 2 is set before preparation begins, so a playSound arriving meanwhile takes the
      // deferred path and sets playWhenPrepared.
      state = 2;
      player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
          AppLogger.verbose("SMP", "pr " + playWhenPrepared);
          state = 3;
          if (preparedListener != null)
            preparedListener.onPrepared(SoundPlayer.this);
          // The flag is checked without the lock and then again under it. Clearing it before
          // startPlayback means a single preparation starts playback at most once.
          if (playWhenPrepared) {
            synchronized (player) {
              if (playWhenPrepared) {
                AppLogger.verbose("SMP", "p - p");
                playWhenPrepared = false;
                startPlayback(context);
              }
            }
          }
        }
      });
      player.prepareAsync();
    }
  }

  /**
   * Setup for playing the sound to the user (the sound selected in the
   * settings of the app)
   */
  public void setSoundSource(Context context) throws IOException {
    // Resets first and prepares asynchronously afterwards, so the sound is ready to play quickly
    // once a request arrives.
    setDataSource(context, true, true);
  }

  /** Reset to default state without invoking any other listeners */
  void resetPlayer() {
    // Reset and the clearing of the pending play flag happen under one lock, so a prepared
    // callback cannot start the old source afterwards.
    synchronized (player) {
      AppLogger.verbose("SMP", "Resetting media player");
      player.reset();
      playWhenPrepared = false;
      state = 0;
    }
  }

  /**
   * Initiate silence sound and play it subsequently. When it completes, the
   * actual sound is setup for playing.
   */
  @SuppressWarnings("deprecation")
  public void setSilenceSource(final Context context) throws IOException {
    AppLogger.verbose("SMP", "sCSS");
    // Resetting clears any pending play request and puts state back at 0 before the silence clip
    // is loaded.
    resetPlayer();
    player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      public boolean onError(MediaPlayer mp, int what, int extra) {
        synchronized (player) {
          AppLogger.error("SMP", ("StateMediaPlayer silence error (" + what + ", " + extra + ")"));
          state = 8;
          if (errorListener != null)
            return errorListener.onError(SoundPlayer.this, what, extra);
          return false;
        }
      }
    });
    synchronized (player) {
      AppLogger.debug("SMP", "Setting new silent data source in media player");
      // The clip is addressed as an android.resource URI built from the package name and the raw
      // resource id.
      player.setDataSource(context, Uri.parse("android.resource://it.torvetro.blipblip/"
          + R.raw.bb_silence));
      applyStreamType(context);
      applyDefaultVolume(context);
      state = 1;
      // When the silence clip ends, the chosen sound is loaded and started automatically, and the
      // silence listener is told.
      player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
          try {
            synchronized (player) {
              AppLogger.verbose("SMP", "completed playing silence");
              silenceInProgress = false;
              // playWhenPrepared is set before the source is configured, and setDataSource is
              // called with reset false, because resetPlayer would clear the flag. The prepared
              // listener installed by prepareAsync then sees the flag and calls startPlayback.
              playWhenPrepared = true;
              state = 5;
              player.reset();
              state = 0;
              setDataSource(context, false, true);
              if (silenceListener != null)
                silenceListener.onCompleted(SoundPlayer.this);
            }
          } catch (IOException e) {
            AppLogger.error("SMP", Arrays.toString(e.getStackTrace()));
          }
        }
      });
      // The silence clip starts itself as soon as preparation finishes.
      playWhenPrepared = true;
      state = 2;
      player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
          AppLogger.debug("SMP", "prepared silence");
          state = 3;
          if (playWhenPrepared) {
            synchronized (player) {
              if (playWhenPrepared) {
                AppLogger.debug("SMP", "playing silence");
                playWhenPrepared = false;
                // The player is started directly instead of through startPlayback, so the silence
                // completion listener installed above is not replaced.
                state = 4;
                player.start();
              }
            }
          }
        }
      });
      AppLogger.debug("SMP", "starting preparation");
      player.prepareAsync();
    }
  }

  /**
   * Generic data source setup method
   * 
   * @param context
   * @param reset call reset() first
   * @param prepare call prepareAsync after configuration
   * @throws IOException
   */
  public void setDataSource(final Context context, boolean reset, boolean prepare) throws IOException {
    AppLogger.verbose("SMP", "sCS");
    if (reset)
      resetPlayer();

    // Replaces any error listener set up for the silence clip. Every MediaPlayer error moves state
    // to 8, which playSound treats as needing a full rebuild.
    player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      public boolean onError(MediaPlayer mp, int what, int extra) {
        synchronized (player) {
          AppLogger.error("SMP", ("StateMediaPlayer error (" + what + ", " + extra + ")"));
          state = 8;
          if (errorListener != null)
            return errorListener.onError(SoundPlayer.this, what, extra);
          return false;
        }
      }
    });

    synchronized (player) {
      AppLogger.debug("SMP", "Setting new data source in media player");
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      // The stored index selects an entry of the sound_ids resource array: a stored 2 picks the
      // third entry, and 0 is used when no index is stored. recycle returns the typed array once
      // the id has been read.
      TypedArray soundIds = context.getResources().obtainTypedArray(R.array.sound_ids);
      soundIndex = prefs.getInt(context.getString(R.string.key_selected_sound), 0);
      savedSoundIndex = soundIndex;
      int selectedSound = soundIds.getResourceId(soundIndex, 0);
      soundIds.recycle();
      player.setDataSource(context, Uri.parse("android.resource://it.torvetro.blipblip/" + selectedSound));

      if (ConfigStore.getBoolean(context, "audio_focus")) {
        // With audio_focus_dont_duck set, other audio must pause; otherwise other audio may keep
        // playing at a lower volume.
        int audioFocusRequest = ConfigStore.getBoolean(context, "audio_focus_dont_duck")
          ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
          : AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
        // A request still held from an earlier source is abandoned before its listener is replaced.
        releaseAudioFocus(context, false);
        focusListener = new AudioManager.OnAudioFocusChangeListener() {
          public void onAudioFocusChange(int focusChange) {
            AppLogger.warn("SMP", "Audio focus change " + focusChange);
          }
        };
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus(focusListener, BlipController.getAudioStream(context),
            audioFocusRequest);
        // A refused request is only logged. The flag is set in either case, so a later release
        // still calls abandonAudioFocus with this listener.
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
          AppLogger.warn("SMP", "Did not get audio focus " + result);
        }
        hasAudioFocus = true;
      }

      // Stream type and volume are applied after the data source is set, and state then moves to 1
      // (initialized).
      applyStreamType(context);
      applyDefaultVolume(context);
      state = 1;
    }
    // prepareAsync takes the player lock itself, so it is called after this method's synchronized
    // block has been left.
    if (prepare)
      prepareAsync(context);
  }

  /**
   * Start the notification sound
   * 
   * @param context
   */
  public void startPlayback(final Context context) {
    synchronized (player) {
      // Each call installs a fresh completion listener, which replaces the one set for the silence
      // clip.
      player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
          AppLogger.debug("SMP", "Completed playing sound.");
          // MediaPlayer calls the completion listener after an unhandled error too, so state 8 is
          // left in place here and the next playSound rebuilds the player.
          if (state == 8) {
            AppLogger.warn("SMP", "Completed playing in error state.");
            if (playRequests > 0) {
              synchronized (player) {
                if (ConfigStore.getBoolean(context, "rec_play")) {
                  AppLogger.warn("SMP", "RECOVER PLAYBACK ERROR SHOULD NO LONGER BE USED");
                }
                AppLogger.verbose("SMP", "Recovery from playback error disabled.");
              }
            }
          } else {
            state = 5;
          }
          // Focus is released before the listener runs, so the listener already sees focus given
          // up.
          if (!silenceInProgress && playbackListener != null) {
            releaseAudioFocus(context, false);
            playbackListener.onCompleted(SoundPlayer.this);
          }
        }
      });
      AppLogger.info("SMP", "PLAY - " + state);
      // State 4 is recorded before start so that a concurrent playSound sees the player as
      // started.
      state = 4;
      player.start();
    }
  }

  /**
   * Does nothing when no request is recorded, so repeated calls are harmless. warnIfHeld lets
   * release log that focus was still held at teardown.
   */
  public void releaseAudioFocus(Context context, boolean warnIfHeld) {
    if (hasAudioFocus) {
      if (warnIfHeld)
        AppLogger.warn("SMP", "AUDIO FOCUS NOT RELEASED YET - releasing");
      hasAudioFocus = false;
      AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      audioManager.abandonAudioFocus(focusListener);
      focusListener = null;
    }
  }

  /**
   * Set by playSound while preparing (state 2) and by the silence flow. Cleared by resetPlayer and
   * by the prepared listeners once they start playback.
   */
  private boolean playWhenPrepared = false;

  /**
   * Play the sound regardless of state. If the player is error state, it will
   * be reinitialized, if it is prepared, it will just play, if it is preparing,
   * it will play when done.
   * 
   * @return the state of the player before this call
   */
  public int playSound(final Context context) {
    playRequests = 1;
    synchronized (player) {
      int result = state;
      // A sound that is already playing is rewound to the start and played again instead of being
      // queued.
      if (player.isPlaying()) {
        AppLogger.debug("SMP", "playSound - Already playing, rewinding");
        player.pause();
        player.seekTo(0);
        startPlayback(context);
      } else if (state == 8 || state == 0) {
        try {
          AppLogger.debug("SMP", "playSound - Reset and force prepare");
          setDataSource(context, true, false);
          prepare();
          startPlayback(context);
        } catch (IOException e) {
          AppLogger.error("SMP", AppLogger.getStackTrace(e));
          state = 8;
        }
      } else if (state == 2) {
        AppLogger.debug("SMP", "playSound - Play when prepared");
        playWhenPrepared = true;
      } else if (state == 1) {
        AppLogger.debug("SMP", "playSound - Force prepare");
        prepare();
        startPlayback(context);
      } else { // Already prepared, or completed playback
        AppLogger.debug("SMP", "playSound - Already prepared or playback completed");
        startPlayback(context);
      }
      // The state seen before this call: for example, 2 means playback was deferred until
      // preparation finishes.
      return result;
    }
  }

  public void release(Context context) {
    // Any focus still held is abandoned, with a warning, before the MediaPlayer itself is
    // released.
    releaseAudioFocus(context, true);
    player.release();
    AppLogger.verbose("SMP", "MP released");
  }

  public void setErrorListener(ErrorListener errorListener) {
    this.errorListener = errorListener;
  }

  public void setPlaybackListener(CompletionListener playbackListener) {
    this.playbackListener = playbackListener;
  }

  public void setSilenceListener(CompletionListener silenceListener) {
    this.silenceListener = silenceListener;
  }

  /**
   * The returned value is handed back to MediaPlayer. If it is false, MediaPlayer also calls the
   * completion listener.
   */
  public interface ErrorListener {
    public abstract boolean onError(SoundPlayer mp, int what, int extra);
  }

  public interface CompletionListener {
    public abstract void onCompleted(SoundPlayer mp);
  }

  public interface PreparedListener {
    public abstract void onPrepared(SoundPlayer mp);
  }
}
