/*
 * Plays each file on a new MediaPlayer, prepared synchronously. The player is released on
 * completion or on any failure, and the listener then gets null or the error.
 */
package com.fenlerel.tdict.local;

import android.media.MediaPlayer;

import com.fenlerel.tdict.base.MSPlayerInterface;

/**
 * Plays through android.media.MediaPlayer.
 */
public class MSPlayerAndroid implements MSPlayerInterface {

	public void play(String path, final Listener listener) {
		final MediaPlayer player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
				listener.playingFinished(null);
			}
		});
		try {
			player.setDataSource(path);
			player.prepare();
			player.start();
		} catch (Exception e) {
			player.release();
			listener.playingFinished(e);
		}
	}
}
