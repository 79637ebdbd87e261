package de.torlatec.android.csc.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.torlatec.android.tools.logconsole.LogConsole;

//*************************************************************************************************
//* CLASS: BatteryStatusReceiver
//*************************************************************************************************

public class BatteryStatusReceiver extends BroadcastReceiver 
{
    private final String tag = "BatteryStatusReceiver";	// Tag for Logging

   
    /**
     * Static so the state outlives each receiver object, since a broadcast may reach a new
     * instance.
     */
    private static boolean lostPowerEventSend = false;			// store if lostpower event was already send to listener
    /**
     * Stays -1 until the first reading with usable level and scale extras.
     */
    private static int lastBatteryLevel = -1;					// store actual battery level [in %]
    private static BatteryStatusListener listener = null;
 
    //----------------------------------------------------------------------------------------------------------------------------------
    // ### Set a listener for Battery Status Events
    //----------------------------------------------------------------------------------------------------------------------------------
    public static void setListener (BatteryStatusListener _listener)	{	listener = _listener;	}  // set the Listener of the Ext.Power Lost Event
  
    
    //----------------------------------------------------------------------------------------------------------------------------------
    // ### Get the last level of the battery
    //----------------------------------------------------------------------------------------------------------------------------------
	public static int getLastBatteryLevel () {			// contains battery level [in %]
		return lastBatteryLevel;
	}
	
	//----------------------------------------------------------------------------------------------------------------------------------
    // ### Handle the BatteryEvent: Called if Battery Level got changed
    //----------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onReceive(Context ctx, Intent intent) 
	{
   	   
    	// getting the power lost event
    	
        String action = intent.getAction();
        if (action != null) {
        	Log.i (tag, "onReceive started with action "+action+"\n");
        	try { 	  
        		
        		// **** getting information about battery level
            	int level = -1;
        	    // Example: level 150 on scale 200 gives 75 percent. Missing or invalid extras
        	    // leave level at -1, which counts as no drop.
        	    int rawlevel = intent.getIntExtra("level", -1);
        	    int scale = intent.getIntExtra("scale", -1);
            	if (rawlevel >= 0 && scale > 0) {
             	     level = (rawlevel * 100) / scale;
             	}
            	Log.i (tag, "Battery Level at "+level+"%");
            	LogConsole.log ("Battery Level at "+level+"%");
            	
            	// *** external power plugged in
            	if (lastBatteryLevel < level) {
            		lastBatteryLevel = level;
            		lostPowerEventSend = false;
            	}
            	
            	// *** external power lost
            	if (level >= 0 && lastBatteryLevel > level && level<95) {		// external power loss detected?
                	// Reported once per drop series. Later drops only move the stored level down
                	// until a rise resets the flag.
                	if (listener != null && !lostPowerEventSend) listener.lostExternalPowerEvent();
            		lostPowerEventSend = true;
            		lastBatteryLevel = level;
                	
            	} else if (level == 10){
            		if (listener != null) listener.lowBatteryEvent();
            	}
            } catch (Exception e) {
            	// Failures are only logged and never reach the listener.
            	Log.e (tag, "ERROR", e);
            }
        }        
        

	}


	
	
}
