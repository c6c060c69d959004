/*
 * Plays one audio file in a dialog that cannot be cancelled, and ties the app's transient audio
 * focus to playback. playAudio prepares a MediaPlayer asynchronously and starts it once ready.
 * While it plays, a Handler runnable refreshes the elapsed time every 500 ms. Pausing, completion
 * and the dialog's button each stop that runnable and release focus. Only the dialog's button
 * releases the player.
 */
package com.zendavel.qnote.media;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.R;

import java.io.IOException;

/**
 * Plays an audio file in the qnote_editor_player dialog, and holds the app's audio focus while
 * recording or playing.
 */
public class AudioUtility {

	/**
	 * Ignores focus changes. A single shared instance is needed so that abandonAudioFocus matches
	 * the listener passed to requestAudioFocus.
	 */
	private static final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
		}
	};

	public static boolean requestAudioFocus(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// True only when focus is granted; the callers in playAudio ignore the result.
		return am.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	public static boolean releaseAudioFocus(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return am.abandonAudioFocus(focusListener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	private static String formatTime(int ms) {
		// Minutes and seconds: 125400 ms is 125 s, which prints as "02 : 05". Minutes above 99
		// print with more digits.
		return String.format("%02d : %02d", (ms / 1000) / 60, (ms / 1000) % 60);
	}

	/**
	 * A remote path gets the session id appended. The dialog's button stops and releases the
	 * player; a checked play button means paused.
	 */
	public static void playAudio(final Context context, String path) {
		// The title keeps the path as given, without the session id.
		String title = path;
		if (path.startsWith("http")) {
			// Any path starting with "http", https included, gets the user's sid appended as a
			// query parameter.
			path = path + "?sid=" + ((GlobalSettingsApplication) context.getApplicationContext()).getUser_2().getSid();
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		RelativeLayout contentView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.qnote_editor_player, null, false);
		final TextView current_time = (TextView) contentView.findViewById(R.id.current_time);
		final TextView total_time = (TextView) contentView.findViewById(R.id.total_time);
		final ToggleButton btnPlay = (ToggleButton) contentView.findViewById(R.id.btn_play);
		final MediaPlayer mp = new MediaPlayer();
		final Handler handler = new Handler();

		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				current_time.setText(formatTime(mp.getCurrentPosition()));
				// Reposts itself every 500 ms until removeCallbacks stops it.
				handler.postDelayed(this, 500);
			}
		};

		current_time.setText(formatTime(0));
		total_time.setText(formatTime(0));
		dialog.setTitle(title);
		dialog.setView(contentView);
		dialog.setPositiveButton(R.string.voice_record_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				handler.removeCallbacks(runnable);
				mp.release();
				releaseAudioFocus(context);
			}
		});
		// Back and outside taps do not close the dialog, so the positive button is the way out,
		// and it releases the player.
		dialog.setCancelable(false);
		dialog.show();

		try {
			mp.setDataSource(path);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					// Checked is the paused state, so the next tap takes the start branch. A
					// completed MediaPlayer then plays again from the beginning.
					btnPlay.setChecked(true);
					handler.removeCallbacks(runnable);
					releaseAudioFocus(context);
				}
			});
			mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer player, int what, int extra) {
					Toast.makeText(context, context.getResources().getString(R.string.media_error), Toast.LENGTH_LONG).show();
					// Returning false makes MediaPlayer call the completion listener as well,
					// which stops the timer and releases focus.
					return false;
				}
			});
			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer player) {
					total_time.setText(formatTime(mp.getDuration()));
					// Set only once the player is prepared; taps before that change nothing in the
					// player.
					btnPlay.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (btnPlay.isChecked()) {
								mp.pause();
								handler.removeCallbacks(runnable);
								releaseAudioFocus(context);
							} else {
								requestAudioFocus(context);
								mp.start();
								handler.post(runnable);
							}
						}
					});
					requestAudioFocus(context);
					mp.start();
					handler.post(runnable);
				}
			});
			// Preparation runs in the background, and onPrepared starts playback.
			mp.prepareAsync();
		} catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
			// Covers failures while setting the source. The dialog stays open, and its button
			// still releases the player.
			Toast.makeText(context, context.getResources().getString(R.string.media_error), Toast.LENGTH_LONG).show();
		}
	}
}
