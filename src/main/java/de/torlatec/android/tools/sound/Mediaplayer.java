package de.torlatec.android.tools.sound;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

public class Mediaplayer {
	
	static String tag = "Tool/Mediaplayer";

	public static void playAudio(Context context, int r_raw_soundfile, MediaPlayer.OnCompletionListener completionListener){
		// Any failure, including create() returning null for an unplayable resource, is only
		// logged; the caller gets no signal.
		try{
			MediaPlayer mMediaPlayer = MediaPlayer.create(context, r_raw_soundfile );
			mMediaPlayer.setLooping(false);
			mMediaPlayer.start();
			if (completionListener != null)
				mMediaPlayer.setOnCompletionListener(completionListener);			
		}
		catch(Exception e){
			Log.e(tag, "error: " + e.getMessage(), e);            
		}
	}		



}
