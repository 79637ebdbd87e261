package de.torlatec.android.csc.location;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import de.torlatec.android.tools.location.MathTools;
import de.torlatec.android.tools.logconsole.LogConsole;
import de.torlatec.android.tools.storage.PropertyStorage;

import java.text.NumberFormat;
import java.util.StringTokenizer;

/**
 * Keeps the best GPS fix seen so far and compares it with a persisted alarm position. Accuracy
 * radii grow with elapsed time at an assumed speed, so older fixes count as less exact.
 */
public class BestLocationHistory {

	public static String tag = "BestLocationHistory";

	/**
	 * Assumed top speed for aging accuracy. Each elapsed whole second adds 16 m times the caller's
	 * factor to the radius.
	 */
	public static double movementMetersPerSecond = 16;

	public static final String PROPERTY_ALARMLOCATION = "alarmlocation";
	public static final String PROPERTY_ALARMLOCATION_NULLVALUE = "";

	public String lastMovement = "(none)";
	public	double movementFromAnchor = 0;
	/**
	 * Only a start value. It is overwritten with the computed zone on the first alarm check.
	 */
	public float securityZone = 4001;

	Location bestLocation = null;
	long bestLocationTimeStamp = 0;
	private boolean setNextLocationAsAlarm = false;
	private Location setAlarmLocation = null;
	private Context parentContext = null; 
	


	/**
	 * Restores a persisted alarm position. If the stored text cannot be parsed, the error is
	 * logged and no alarm position is set.
	 */
	public BestLocationHistory(Context context) {
		parentContext = context;
		PropertyStorage prop = new PropertyStorage(parentContext);
		String stored = prop.readString(PROPERTY_ALARMLOCATION, PROPERTY_ALARMLOCATION_NULLVALUE);
		if( ! stored.equals(PROPERTY_ALARMLOCATION_NULLVALUE) ){
			try{
				setAlarmLocation = stringToLocation(stored);
				LogConsole.log( "Stored alarm location recontructed." );
			} catch (Exception e) {
				LogConsole.log( "ERROR: Not able to reconstruct stored alarm location '"+stored+"'" );
				Log.e(tag, "ERROR: Exception on reconstruct stored alarm location", e);
			} 
		}
		prop.close();
	}

	/**
	 * Checks if the given Location has better accuracy as the history and updates 
	 * internal information.
	 * 
	 * Should be called on change of location.
	 * 
	 * @param loc location to check (NULL will be ignored)
	 * @return if the loc is outside of the alarm zone 
	 */
	public boolean storeLocation(Location loc) {

		// Just in case ...
		if(loc == null) {
			Log.e(tag, "storeLocation() got a NULL location ... ignoring");
			return false;
		}
		boolean inAlarm = false;

		// We need the acuuracy and the time during this update
		loc.setTime(System.currentTimeMillis());

		// A pending request from setAlarmposition is served by the first location that arrives,
		// whatever its accuracy, and replaces an alarm position restored from storage.
		if(setNextLocationAsAlarm == true) {
			setNextLocationAsAlarm = false;
			storeAlarmLocation(loc);
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(2);
			LogConsole.log( "Alarm GPS position is set / acc(" + nf.format( setAlarmLocation.getAccuracy() ) + ")" );
		}

		if (setAlarmLocation != null) {

			// This is the anchor speed for movement detection, but NOT for adjusting the Accuracy of the location being alarm location
			double movementAnchorSpeed = 0.3;

			// First do the same as for any other position ...
			Location prevAlarmLocation = new Location(loc);
			// The new fix gets the alarm's timestamp, so it is aged by 0.3 x 16 = 4.8 m for every
			// second since the alarm was set.
			prevAlarmLocation.setTime(setAlarmLocation.getTime());
			
			// Adjust the acc of the prev. location, based on the movementAnchorSpeed.
			// Prev. alarmlocation may be adjusted due to speed movement for later distance checks
			prevAlarmLocation = adjustLocationAccuracyOfMovingObject( prevAlarmLocation, movementAnchorSpeed );
			
			// The alarm position is replaced only if the aged new fix is still strictly more
			// accurate. Example: alarm acc 50, set 5 s ago, new acc 20 gives 20 + 24 = 44 < 50, so
			// it is replaced.
			if (prevAlarmLocation.getAccuracy() < setAlarmLocation.getAccuracy()) {
				Location newAlarmloc = new Location(loc);
				// The original alarm time is kept so the penalty keeps growing and refinement dies
				// out over time.
				newAlarmloc.setTime(prevAlarmLocation.getTime() );
				storeAlarmLocation( newAlarmloc );
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(2);
				LogConsole.log( "Better alarm GPS position set / acc(" + nf.format( setAlarmLocation.getAccuracy() ) + ")" );
			}
		}

		// The very first fix is only stored. No alarm check runs on it, so it always returns
		// false.
		if (bestLocation == null) {
			bestLocation = loc;
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(2);
			LogConsole.log( "Got first GPS information. acc(" + nf.format(loc.getAccuracy()) + ")" );
		} else {
			bestLocation = adjustLocationAccuracyOfMovingObject( bestLocation, 1 );
			// The time is reset to now so the next call ages only the interval since this one,
			// instead of re-adding the whole span.
			bestLocation.setTime(System.currentTimeMillis());

			// If the new location is more accurate than the track record we use it
			if (loc.getAccuracy() < bestLocation.getAccuracy()) {
				Log.d(tag, "Got better Location (loc:" + loc.getAccuracy() + "<best:" +bestLocation.getAccuracy() +")");
				bestLocation = loc;
			}

			// No alarm check if no alarm position is set yet
			if (setAlarmLocation != null) {

				// Movement detection (Distance between alarmposition and bestlocation)
				double movement =MathTools.distance(bestLocation.getLatitude(), bestLocation.getLongitude(), setAlarmLocation.getLatitude(), setAlarmLocation.getLongitude());

				// Calculating the alarm area with the sum of the accuracy's
				float compareDistance = bestLocation.distanceTo(setAlarmLocation);			
				// Zone = both accuracies plus a buffer. Example: 20 + 20 = 40, buffer 0.35 x 40 +
				// 9 = 23, zone 63 m.
				float summAcc = bestLocation.getAccuracy() + setAlarmLocation.getAccuracy();
				float accBuffer = alarmBufferByAccuracy(summAcc);

				summAcc = summAcc + accBuffer;

				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(2);
				Log.i(tag, "SecurityZone (" +nf.format(summAcc)+") inkl. Buffer ("+nf.format(accBuffer)+")");

				movementFromAnchor = movement;
				lastMovement = 	"Movement fom Alalrmpoint " + nf.format(movement) + "m" +
								"\nCompreDistance: " + nf.format(compareDistance)+
								"\nSecurity Zone " + nf.format(summAcc) +"m";

				securityZone = summAcc;

				// Alarm only when the movement is strictly beyond the zone.
				inAlarm = movement > summAcc;
			}
		}
		return inAlarm;
	}

	public void setAlarmposition() {
		// The negated comparison also defers when accuracy is NaN. Any accuracy of 1000 m or more
		// waits for the next fix.
		if(bestLocation == null || !(bestLocation.getAccuracy() < 1000)) {
			setNextLocationAsAlarm = true;
		} else {
			Location newAlarmloc = new Location(bestLocation);
			storeAlarmLocation( newAlarmloc );
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(2);
			LogConsole.log( "Alarm GPS position is set / acc(" + nf.format( setAlarmLocation.getAccuracy() ) + ")" );
		}
	}

	/**
	 * Keeps its own copy. A null argument clears the alarm and persists the empty marker, which
	 * the constructor reads as "no alarm".
	 */
	private void storeAlarmLocation(Location loc){
		if(loc == null) {
			setAlarmLocation = null;
		} else {
			setAlarmLocation = new Location(loc);
		}
		
		String encoded = PROPERTY_ALARMLOCATION_NULLVALUE;
		if( loc != null)
			encoded = locationToString(loc);
		PropertyStorage prop = new PropertyStorage(parentContext);
		prop.storeString(PROPERTY_ALARMLOCATION, encoded);
		prop.close();
	}

	public void clearAlarmposition() {
		setNextLocationAsAlarm = false; // disarmed before a fix came: the next fix sets no alarm
		storeAlarmLocation(null);
		lastMovement = "(no Alarm set)";
	}

	public static void updateGui(){
	}

	/**
	 * Returns the internal instance, not a copy.
	 */
	public Location getBestLocation() {
		return bestLocation;
	}

	/**
	 * Adjusts the Accuracy on a location copy according to the giving movement speed in m/s. Not actual acc will be set but 
	 * Acc + whatever the object may have moved with the given speed.
	 * 
	 * @param location	Location, which accuracy should be changed (just a copy will be adjusted)
	 * @param movementFactor	a little more/less then 1 to avoid larger/smaler move acc than on movementMetersPerSecond parameter 
	 * @return The adjusted location (copy!), other components of the given location are untouched.
	 */
	public static Location adjustLocationAccuracyOfMovingObject(Location location, double movementFactor) {
		Location newLocation = new Location(location);
		if(newLocation.getTime() != location.getTime()) { LogConsole.log("ERROR in Location Copy"); }
		long now = System.currentTimeMillis();

		// Sec. since the location fix
		long elapsedsecs = (now - newLocation.getTime()) / 1000;	

		// Movement in M in in this time
		double movementInmM = elapsedsecs * movementMetersPerSecond * movementFactor;	// default 16m/s (=57,6km/h)	

		// Example: acc 10, 3 s, factor 1 gives 10 + 48 = 58 m. A result of zero or below leaves
		// the accuracy unchanged.
		double adjustedacc = newLocation.getAccuracy() + movementInmM;
		if(adjustedacc > 0) {
			newLocation.setAccuracy((float)adjustedacc);
		} else {
			Log.e(tag, "Adjusted Acc seems wrong:" + adjustedacc);
		}

		return newLocation;
	}

	/**
	 * Encode the location into a string which can be decoded to a new location
	 * @param location location to encode
	 * @return "longitude/latitude/accuracy/altitude"
	 */
	public static String locationToString(Location location) {
		// No grouping separators, so the values can be parsed again
		NumberFormat nf = NumberFormat.getInstance();
		// Nine fraction digits keep coordinates near their full precision. The locale may use a
		// comma as decimal separator, so stringToLocation converts it back.
		nf.setMaximumFractionDigits(9);
		nf.setGroupingUsed(false);

		return 	 nf.format(location.getLongitude())
		+ "/" +  nf.format(location.getLatitude()) 
		+ "/" +  nf.format(location.getAccuracy())
		+ "/" +  nf.format(location.getAltitude());
	}

	/**
	 * Decode string and return a new Location object
	 * @param input string as created by locationToString
	 * @return the decoded location
	 */
	public static Location stringToLocation(String input) {
		// Empty fields are skipped by the tokenizer, so the following values shift position.
		// Tokens beyond the fourth are ignored. Missing ones keep their defaults.
		StringTokenizer tok = new StringTokenizer(input, "/");
		int i = 0;
		Location l = new Location("CarSecurityControl");
		while (tok.hasMoreTokens()) {
			String token = tok.nextToken();
			token=token.replace(',', '.');
			Log.i(tag, "token to parse '"+ token +"'");
			// Double.valueOf throws NumberFormatException on non-numeric text.
			if(i == 0) {l.setLongitude(Double.valueOf(token));}
			if(i == 1) {l.setLatitude(Double.valueOf(token));}
			if(i == 2) {l.setAccuracy(Float.valueOf(token));}
			if(i == 3) {l.setAltitude(Double.valueOf(token));}
			i++;
		}
		return l;
	}

	/**
	 * Returns an abstract buffer value based on the accuracy of the reference- and ther actual position. The returned buffer is 
	 * calculated using an linear equotion:
	 * buffer(m) = 0,35 * summOfAccuracy + 9
	 * @param summOfAccuracy sum of both accuracies in m
	 * @return the buffer in m
	 */
	public static float alarmBufferByAccuracy(float summOfAccuracy) {
		// Example: sum 40 gives 23, sum 0 gives 9.
		return 0.35F * summOfAccuracy + 9.0F;
	}

}
