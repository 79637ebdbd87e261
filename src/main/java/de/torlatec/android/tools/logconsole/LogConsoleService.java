package de.torlatec.android.tools.logconsole;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.Vector;

//**********************************************************************************************************************
//* CLASS LogConsoleService
//* As a service we decouple your code from logconsole and you can still use onBack / on Sleep / onResume without
//* repeating the previous logs.
//**********************************************************************************************************************
public class LogConsoleService extends Service {
	
	static String tag = "LogConsole";
	
	/**
	 * Lines wait in buffer while no activity is attached. This buffer has no size limit.
	 */
	LogConsoleActivity logConsoleActivity = null;
	LogConsoleListener logConsoleListener = null;
	Vector<String> buffer = new Vector<String> ();
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.i (tag, "Service Started");
	}
	
	
	////////////////////////////////// Everything above belongs to normal Service life cycle /////////////////////////////////
	
	
	
	///////////////////////////////////////////////////////////////////
	// Will maintain LogConsole Service
	////////////////////////////////////////////////////////////////////
		
	private final LogConsoleBinder binder = new LogConsoleBinder();
		

		/**
		 * getService hands out this instance directly, which works only within the same process.
		 */
		public class LogConsoleBinder extends Binder {
			public LogConsoleService getService() {
				return LogConsoleService.this;
			}
		}
		
		public IBinder onBind(Intent intent) {
			return binder;
		}
		
	
	/**
	 * starts the LogConsole Activity
	 *
	 */
	public void showLogConsoleActivity () {
		Intent intent = new Intent(getApplicationContext(), LogConsoleActivity.class);
    	// Needed because the start comes from a Service context, not from an Activity.
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	startActivity(intent);
	}
	
	/**
	 * Call this method to offer a string data to the logger
	 */
	public void log(String logStr) {
		Log.d (tag, "Service got log("+logStr+")");
		// Buffered lines are handed on in order once an activity is set.
		if (logConsoleActivity != null) logConsoleActivity.log(logStr);
		else buffer.add(logStr); 
	}
	
	/**
	 * internal use only
	 */
	public void command (String commandStr) {
		Log.d (tag, "Service got command("+commandStr+")");	
		
	    // pass the command on to your listener
		if (logConsoleListener != null) logConsoleListener.processCommand (commandStr); 
	}
	
	/**
	 * Sets the Activity that shows the log and passes all buffered lines to it.
	 * @param activity
	 */
	public void setLogConsoleActivity (LogConsoleActivity activity) {
		// Passing null detaches the activity, and later lines go to the buffer again.
		logConsoleActivity = activity;
		if (logConsoleActivity != null && buffer.size() > 0) {
    		for (String line: buffer) {
    			logConsoleActivity.log(line);
    		}
    		buffer.clear();
    	}
	}
	
	/**
	 * Pass your Listener class to recognize the commands entered by user
	 * @param listener
	 */
	public void setLogConsoleListener (LogConsoleListener listener) {
		logConsoleListener = listener;
	}
	
}
