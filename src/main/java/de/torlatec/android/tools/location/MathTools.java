package de.torlatec.android.tools.location;

//******************************************************************************************
//* CLASS MathTools
//* contains useful math functions
//******************************************************************************************

public class MathTools {

	
	/**
	    * Calculate distance in meters
	    */
	public static double distance(double lat1, double lon1, double lat2, double lon2) {
	    double theta = lon1 - lon2;
	    // Spherical law of cosines on a sphere.
	    double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
	    // Rounding can push dist just above 1 for identical points, where acos would return NaN.
	    dist = Math.acos(Math.min(dist, 1));
	    dist = rad2deg(dist);
	    // Degrees to nautical miles (60), to statute miles, to km, to metres. Example: one degree
	    // apart gives about 111189 m.
	    dist = dist * 60 * 1.1515 * 1.609344*1000;		
	    return (dist);
	}


	public static double deg2rad(double deg) {
	    return (deg * Math.PI / 180.0);
	} 

	public static double rad2deg(double rad) {
	    return (rad * 180.0 / Math.PI);
	}
	
	
	
}
