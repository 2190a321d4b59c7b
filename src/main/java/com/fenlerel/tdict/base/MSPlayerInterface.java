package com.fenlerel.tdict.base;

/**
 * Plays one audio file and reports its end.
 */
public interface MSPlayerInterface {

	public interface Listener {
		void playingFinished(Throwable error);
	}

	void play(String path, Listener listener);
}
