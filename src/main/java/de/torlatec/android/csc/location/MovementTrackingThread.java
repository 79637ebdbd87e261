/*
 * Tracks whether the device has moved by combining GPS fixes with the identity of the serving
 * mobile cell. The constructor registers a GPS listener and posts this Runnable on a Handler. From
 * then on, run() executes on the constructing thread's looper and reschedules itself after each
 * monitor delay until stop() clears running. GPS fixes go into bestLocationHistory, which decides
 * whether a fix counts as movement; each run() compares the current cell id and LAC against
 * cellIDHistory. adaptMonitorDelay() switches the GPS interval among 10 s, 30 s and 120 s by alarm
 * state, and that delay and the alarm start time are static, so all instances share them.
 */
package de.torlatec.android.csc.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import de.torlatec.android.csc.CarSecurityControl;
import de.torlatec.android.csc.CarSecurityMap;
import de.torlatec.android.csc.R;
import de.torlatec.android.tools.location.CellNetwork;
import de.torlatec.android.tools.location.MathTools;
import de.torlatec.android.tools.logconsole.LogConsole;
import de.torlatec.android.tools.sound.Mediaplayer;

import java.text.NumberFormat;
import java.util.Date;

public class MovementTrackingThread implements Runnable {
	public static String tag = "MovementTrackingThread";
	/**
	 * Used both as the GPS minTime and as the delay before run() is posted again, so changing it
	 * alters both rates.
	 */
	private static volatile int monitorDelay_inMilliSecs = 10000;
	

	private static final int MONITORDELAY_ALARM_START = 10000;
	private static final int MONITORDELAY_ALARM_LONG = 30000;  //30 sec
	private static final int MONITORDELAY_ALARM_OFF = 120000;
	/**
	 * 1000*60*60*3 = 10,800,000 ms, which still fits in an int.
	 */
	private static final int DURATION_AFTER_ALARM_LONG = 1000*60*60*3; // 3 h
	/**
	 * Zero means no alarm period is being timed; adaptMonitorDelay() stamps it on the first call
	 * after the alarm becomes active.
	 */
	private static volatile long timeAlarmStarted = 0;
	
	/**
	 * stop() clears this, and run() checks it before working and before reposting, so an already
	 * queued post runs once more and does nothing.
	 */
	volatile boolean running;
	Handler handler; 
	MovementListener moveListener = null;
	DataChangeListener dataListener = null;
	public BestLocationHistory bestLocationHistory;
	
	public static final String PROVIDER_GPS = "GPS";
	public static final String PROVIDER_CELLID = "CELLID";
	
	/**
	 * When set, every GPS fix and every background run plays a click and logs the current delay.
	 */
	public static volatile boolean soundClick = false;
	
	LocationManager locationManager;
	volatile LocationListener locationListener;
	
	public CellIdHistory cellIDHistory;
	
	CarSecurityControl parent;
	
	public MovementTrackingThread(CarSecurityControl parent, MovementListener mlistener, DataChangeListener dlistener) {
		this.parent=parent;
		this.running = true;
		this.moveListener = mlistener;
		this.dataListener = dlistener;
		bestLocationHistory = new BestLocationHistory(parent);

		cellIDHistory = new CellIdHistory();
		
		handler = new Handler();
		// new Handler() binds to the current thread's looper, so the constructor must run on a
		// looper thread; the posted run() cannot execute before the constructor returns, which is
		// why locationManager being assigned below is still in time.
		handler.post(this);
		
		
	    locationManager = (LocationManager)parent.getSystemService(Context.LOCATION_SERVICE);
	    locationListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location loc) {
				if (soundClick) {
					Mediaplayer.playAudio(parent, R.raw.click, null);
					LogConsole.log("Running GPS Listener (actual delay is "+monitorDelay_inMilliSecs+" ms)");
				}
				// A movement event fires only when the history reports the fix as a possible
				// change; the display is refreshed for every fix.
				if (bestLocationHistory.storeLocation(loc)) {
					// happens whenever the location maybe changed
					if (moveListener != null) moveListener.onMovementDetected(PROVIDER_GPS);
				}
				dataListener.updateGPS(getLocationString());
				dataListener.updateZone(getSecurityZoneString());
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
				LogConsole.log("Provider Enabled '"+provider+"'");
			}

			@Override
			public void onProviderDisabled(String provider) {
				LogConsole.log("Provider Disabled '"+provider+"'");
			}
	    	
	    };
	    
	    // A minDistance of 0 means updates are limited by time only.
	    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,monitorDelay_inMilliSecs,0, 
	    		locationListener);

		
	}
	
	// was auf dem Display vom DataChange Listener gezeigt werden soll
	public void updateDataListener() {
		// Without a data listener nothing is refreshed.
		if (dataListener != null) {
			dataListener.updateGPS(getLocationString());
			dataListener.updateZone(getSecurityZoneString());
			
			dataListener.updateCellId(cellInfoString(parent));
		}		
	}
	/**
	 * Returns "-" until the history holds a best location.
	 */
	public String getLocationString() {
		Location loc = bestLocationHistory.getBestLocation();
		if (loc != null) {
			return CarSecurityMap.formatLocation(loc);
		} else return "-";
	}
	
	
	/**
	 * Instance state flipped on every getSecurityZoneString() call.
	 */
	boolean updatePoint = false;
	/**
	 * When disarmed, twice the best accuracy is shown, e.g. accuracy 150.25 gives "300.5 m (not
	 * active)", and above 2000 it switches to the 4 km text; when armed, securityZone 350 with
	 * movementFromAnchor 12.34 gives "350 m (12.3 m)". Without a location it stays "?", and every
	 * second call appends ".".
	 */
	public String getSecurityZoneString() {
		String data = "?";
		// The default-locale NumberFormat makes the decimal separator locale-dependent.
		NumberFormat n1 = NumberFormat.getInstance();
		n1.setMaximumFractionDigits(1);
		if (!parent.isAlarmActive()) { 
			if (bestLocationHistory.getBestLocation() != null) {
				if (bestLocationHistory.getBestLocation().getAccuracy() > 2000) data = "> 4 km (not active)"; //TODO: strings extern 
				else data = n1.format(bestLocationHistory.getBestLocation().getAccuracy()*2)+" m (not active)"; //TODO: strings extern
			}
		} else {
			if (bestLocationHistory.securityZone > 0) {
				if (bestLocationHistory.securityZone > 4000) data = " > 4 km ("+n1.format(bestLocationHistory.movementFromAnchor)+" m)";  //TODO: strings extern 
				else data = n1.format(bestLocationHistory.securityZone)+" m ("+n1.format(bestLocationHistory.movementFromAnchor)+" m)";  //TODO: strings extern
			} else data = "-";
		}
		// toggle a trailing point so every update is visible
		if (updatePoint) {
			updatePoint = false;
		} else {
			updatePoint = true;
			data+=".";
		}
		
		return data;
	}
	
	
	/**
	 * Also resets the shared alarm start time, so a later instance starts a fresh alarm period.
	 */
	public void stop() {
		running = false;
		timeAlarmStarted = 0;
		cellIDHistory.stopMonitoring();
		locationManager.removeUpdates(locationListener);
	}
	
	/**
	 * Falls back from the history to the last known GPS fix, then to the last network fix. The
	 * accuracy is widened for speed, and the time is overwritten with now, so the result never
	 * shows how old the fix really is.
	 */
	public Location getBestLocation() {
		Location loc = bestLocationHistory.getBestLocation();
		
		if (loc == null) {
			loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER); // try another GPS get
			if (loc == null) {
				loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); // try the cell id (network) provider
			}
		}
		if (loc != null) {
			// moving position => adjust accuracy to encircle velocity
			// just add speed*1 (speed: m/s) for Location-data-age and speed
			loc = BestLocationHistory.adjustLocationAccuracyOfMovingObject(loc, 1); 
			loc.setTime(System.currentTimeMillis());
		}
		
		return loc;
	}
	
	/**
	 * Returns 0 both when no history or best fix exists and when the points coincide; callers
	 * cannot tell these apart.
	 */
	public double distanceToBestLocation(Location loc) {
		if (bestLocationHistory == null) {
			Log.e(tag, "bestLocationHistory is NULL!!");
			return 0;
		}
		Location best = bestLocationHistory.getBestLocation();
		if (best == null) return 0;
		return MathTools.distance(best.getLatitude(), best.getLongitude(), loc.getLatitude(), loc.getLongitude());
	}
	
	/**
	 * Example: the alarm becomes active, so the first call stamps the start and the delay stays 10
	 * s. More than 3 h later it becomes 30 s, and after disarming it becomes 120 s with the start
	 * cleared. GPS is re-registered only when the delay actually changes.
	 */
	public void adaptMonitorDelay() {
		if (parent.isAlarmActive()) {
			long actualTime = new Date().getTime();
			if (timeAlarmStarted == 0) {
				timeAlarmStarted = actualTime; // starting tracking time AFTER alarm
			}
			if ((actualTime - timeAlarmStarted) > DURATION_AFTER_ALARM_LONG) {
				if (monitorDelay_inMilliSecs != MONITORDELAY_ALARM_LONG) {
					// reduce quotes if Alarm is going on for a long time
					LogConsole.log("Getting into BatterySavingMode monitoring location");
					monitorDelay_inMilliSecs = MONITORDELAY_ALARM_LONG;
					// reduce quotes
					locationManager.removeUpdates(locationListener);
		    		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,monitorDelay_inMilliSecs,0, locationListener);
				}
			} else {
				if (monitorDelay_inMilliSecs != MONITORDELAY_ALARM_START) {
					LogConsole.log("Getting into StartAlarmMode monitoring location");
					monitorDelay_inMilliSecs = MONITORDELAY_ALARM_START;
					// reduce quotes
					locationManager.removeUpdates(locationListener);
		    		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,monitorDelay_inMilliSecs,0, locationListener);
				}
			}
		} else {
			timeAlarmStarted = 0; // the next arming starts a new alarm time
			if (monitorDelay_inMilliSecs != MONITORDELAY_ALARM_OFF) {
				LogConsole.log("Getting into AlarmOffMode monitoring location");
				monitorDelay_inMilliSecs = MONITORDELAY_ALARM_OFF;
				// reduce quotes
				locationManager.removeUpdates(locationListener);
	    		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,monitorDelay_inMilliSecs,0, locationListener);
			}
		}
		
	}
	
	
	public void run() {
		
		// The delay is adapted before the cell check, so the repost at the end already uses the
		// new interval.
		if (running) {
			
			if (soundClick) {
				Mediaplayer.playAudio(parent, R.raw.click2, null);
				LogConsole.log("Running Background (actual delay is "+monitorDelay_inMilliSecs+" ms)");
			}

			adaptMonitorDelay();
			
			try {
				// test for new cell id for periodic logging
				String cellid = ""+CellNetwork.getActualCellID(parent);
				String lac = ""+CellNetwork.getActualLocalAreaCode(parent);
				if (dataListener != null) {
					dataListener.updateCellId(cellInfoString(parent));
				}
				// A cell id not seen before is only logged; movement is reported only when the
				// cell falls outside the history limits.
				if (!cellIDHistory.containsCellId(cellid, lac)) {
					LogConsole.log("New CellID '"+cellid+"' LAC '"+lac+"'");
				}
				if (!cellIDHistory.isWithinHistoryLimits(cellid, lac)) {
					if (moveListener != null) moveListener.onMovementDetected(PROVIDER_CELLID);
					
				}
			} catch (Exception e) {
				// Any failure in the cell lookup is logged and swallowed, so rescheduling still
				// happens and the loop keeps running.
				Log.e(tag, "ERROR: "+e.getMessage());
				e.printStackTrace();
			}

			// start again after the monitor delay
			if (running) handler.postDelayed(this, monitorDelay_inMilliSecs);
		}
	}
	
	
	/**
	 * Formats as "country / lac / cellid".
	 */
	public static String cellInfoString(Context context) {
		String cellid = ""+CellNetwork.getActualCellID(context);
		String lac = ""+CellNetwork.getActualLocalAreaCode(context);
		String country = CellNetwork.getActualCountryCode(context);

		return country+" / "+lac+" / "+cellid;
	}
	
	public CellIdHistory getCellIdHistory() {
		return cellIDHistory;
	}


}
