/*
 * Reports whether the ringer is in any mode but normal, so callers can tell a silenced or
 * vibrating phone from one that may sound.
 */
package de.torlatec.android.tools.system;

import android.content.Context;
import android.media.AudioManager;

public class SystemInformationTools {

	/**
	 * True where the ringer is silent or on vibrate, that is not in its normal mode.
	 */
	public static boolean isSoundOnMute(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
	}
}
