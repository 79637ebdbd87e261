/*
 * Reads the current GSM cell id, location area code, SIM country ISO code and device id through
 * the TelephonyManager system service, which each method fetches anew from the given Context.
 */
package de.torlatec.android.tools.location;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

//******************************************************************************************
//* CLASS CellNetwork
//* Cell Functions
//******************************************************************************************


public class CellNetwork {
	
	
	public static int getActualCellID(Context ctx) {
		TelephonyManager tm =(TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		// Precondition: the phone reports a GsmCellLocation; a CDMA location fails this cast and a
		// null location fails on getCid.
		GsmCellLocation location = (GsmCellLocation) tm.getCellLocation();
		// Android returns -1 here when the cell id is unknown.
		return location.getCid();
	}

	public static int getActualLocalAreaCode(Context ctx) {
		TelephonyManager tm =(TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		GsmCellLocation location = (GsmCellLocation) tm.getCellLocation();
		// As with the cell id, -1 means the area code is unknown.
		return location.getLac();
	}

	public static String getActualCountryCode(Context ctx) {
		TelephonyManager tm =(TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
	    return tm.getSimCountryIso();
	}

	public static String getDeviceID(Context ctx) {
		TelephonyManager tm =(TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
	    return tm.getDeviceId();
	}
	
	
}
