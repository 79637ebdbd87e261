/*
 * Plays a raw audio resource once, without looping, and releases the player when playback ends,
 * after first passing the completion to an optional caller listener. Any exception while creating
 * or starting is logged, not rethrown.
 */
package de.torlatec.android.tools.sound;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

public class Mediaplayer {
	
	static String tag = "Tool/Mediaplayer";

	public static void playAudio(Context context, int r_raw_soundfile, final MediaPlayer.OnCompletionListener completionListener){
		try{
			// MediaPlayer.create returns an already prepared player, so start can follow directly.
			MediaPlayer mMediaPlayer = MediaPlayer.create(context, r_raw_soundfile );
			mMediaPlayer.setLooping(false);
			mMediaPlayer.start();
			// The player is released once the sound has ended, after the caller's listener.
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer player) {
					if (completionListener != null)
						completionListener.onCompletion(player);
					player.release();
				}
			});
		}
		catch(Exception e){
			Log.e(tag, "error: " + e.getMessage(), e);            
		}
	}		



}
