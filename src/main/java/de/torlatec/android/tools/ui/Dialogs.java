/*
 * Builds and shows dialogs owned by a given activity. One is an indeterminate progress dialog that
 * can cancel itself after a delay. The other is an info dialog built from the dialog_custominfo
 * layout, with a text view and an OK button.
 */
package de.torlatec.android.tools.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.torlatec.android.tools.R;

import java.util.Timer;
import java.util.TimerTask;

public class Dialogs {

	public static ProgressDialog waitDialog(Activity activity, String textHead, String textMain, long duration) {
		final ProgressDialog dialog = ProgressDialog.show(activity, textHead, textMain, true);
		dialog.setOwnerActivity(activity);
		dialog.show();
		// A duration of zero or less leaves the dialog open until the caller closes it. A duration
		// of 3000, for example, cancels it after 3000 ms on the timer's thread.
		if (duration > 0) {
			final Timer t = new Timer();
			t.schedule(new TimerTask() {
				
				@Override
				public void run() {
					if (dialog != null)
						dialog.cancel();					
					t.cancel(); // ends the timer's thread
				}
			}, duration);
		}
		return dialog;
	}
	
	public static Dialog infoDialog(Activity activity, String title, String text, View.OnClickListener clickListener) {
		final Dialog infoDialog = new Dialog(activity);
		View.OnClickListener listener = clickListener;
		// Without a caller listener, OK just cancels the dialog. A supplied listener replaces
		// that, so it must close the dialog itself if needed.
		if (listener == null)
			listener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					infoDialog.cancel();
				}
			};
		infoDialog.setContentView(R.layout.dialog_custominfo);
		infoDialog.setTitle(title);
		TextView textView = (TextView) infoDialog.findViewById(R.id.text);
		textView.setText(text);
		Button button = (Button) infoDialog.findViewById(R.id.buttonOk);
		button.setOnClickListener(listener);
		infoDialog.setOwnerActivity(activity);
		infoDialog.show();
		return infoDialog;
	}
	
}
