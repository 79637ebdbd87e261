/*
 * Static front end to LogConsoleService: startLogConsole binds the service, log forwards lines
 * once it is connected and buffers them before that, and the connection callback replays the
 * buffer in order. unbindLogConsole drops the binding so later lines are buffered again.
 * getWordFromString is a separate helper for splitting command strings.
 */
package de.torlatec.android.tools.logconsole;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.StringTokenizer;
import java.util.Vector;

public class LogConsole {

	static String tag = "LogConsole";
	
	private static LogConsoleService logConsoleService = null;
	private static ServiceConnection serviceConnection = null;
	/**
	 * Shared by all callers; holds lines logged while no service is connected.
	 */
	private static Vector<String> buffer = new Vector<String> ();
	
	public static void startLogConsole (Activity yourActivity, final LogConsoleListener listener, final boolean showLogConsole) {
		Intent intent = new Intent(yourActivity.getApplicationContext(), LogConsoleService.class);

		
		serviceConnection = new ServiceConnection() {
			
				    public void onServiceDisconnected(ComponentName name) {
				    	// Clearing the reference makes log() fall back to buffering.
				    	logConsoleService = null;
				    }
					
					public void onServiceConnected(ComponentName name, IBinder service) {

				    	logConsoleService = ((LogConsoleService.LogConsoleBinder)service).getService();
				    	logConsoleService.setLogConsoleListener (listener);
				    	if (showLogConsole) logConsoleService.showLogConsoleActivity();
				    	// Buffered lines are replayed after the listener is set, so they reach the
				    	// service in their logged order.
				    	if(buffer.size() > 0) {
				    		for (String line: buffer) {
				    			logConsoleService.log(line);
				    		}
				    		buffer.clear();
				    	}
				    }
				};
									
		// BIND_AUTO_CREATE starts the service if it is not running; the connection arrives later,
		// asynchronously.
		yourActivity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		
	}
	
	
	public static void unbindLogConsole (Activity activity) {
		
		try {
			// Unbinds whether or not the connection has arrived yet.
			if (serviceConnection != null) {
				activity.unbindService(serviceConnection);
				// Clearing both makes a second unbind do nothing and sends later log lines to the
				// buffer.
				serviceConnection = null;
				logConsoleService = null;
			}
		}
		catch (Exception e) { e.printStackTrace(); }
		
	}
	
	public static void log (String logStr) {
		
		
		if (logConsoleService != null) {
			logConsoleService.log(logStr);
		}   else {
			Log.i(tag, "[buffering log] "+logStr);
			// Caps the buffer at 101 lines: at 101 the oldest is removed before the new line is
			// added.
			if (buffer.size() > 100) buffer.removeElementAt(0);
			buffer.add (logStr);
		} 
	
		
	}


	/**
	 * Works only after the service has connected, not merely after startLogConsole returns.
	 */
	public static void callLogConsoleToTheFront () {
		if(logConsoleService != null) logConsoleService.showLogConsoleActivity();
		else Log.e (tag, "callLogConsoleToTheFront() failed ... make sure to call startLogConsole first!");
	}
	
	/**
	 * Splits on single spaces, with runs of spaces collapsing; "set  x 5" with index 1 gives "x",
	 * and an index past the last word or below zero gives null.
	 */
	public static String getWordFromString (int wordNumber_Starts_by_zero,String completeString){
	    StringTokenizer tokens = new StringTokenizer (completeString, " ");
	    int count = 0;
	    
	    while(tokens.hasMoreTokens()) {
	        String token = tokens.nextToken();
	        if(count == wordNumber_Starts_by_zero) {
	            return token;
	        }
	        count++;
	    }
	    return null;
	}
	

	
}
