package de.torlatec.android.tools.format;

import java.text.NumberFormat;

//******************************************************************************************
//* Class Numbers
//* Contains some static Tools for simple working with Numbers
//******************************************************************************************


public class Numbers {

	
	
	/**
	 * Each formatter is created on first use with the default locale of that moment. Later locale
	 * changes do not reach it.
	 */
	private static NumberFormat n1 = null;
	private static NumberFormat n2 = null;
	private static NumberFormat n3 = null;
	
	/**
	 * Converts a double Value into a String with formating a float Value with a Maximum of 1 nachkommastellen
	 * @param doubleValue - Value to be formated
	 * @return - Double Value formated to 1 nachkommastellen
	 */
	public static String doubleF1(double doubleValue) 
	{
		String ret = "";
		try {
			if (n1 == null) {
				n1 = NumberFormat.getInstance();
				n1.setMaximumFractionDigits(1);  // format to max 1 nachkommastellen
			}
			// Separators follow the default locale and rounding is half-even. Example: 1234.56
			// gives "1,234.6" in English, "1.234,6" in German. 0.25 gives "0.2".
			ret = n1.format(doubleValue);
			
		} catch (Exception e) {
			e.printStackTrace();
			ret = "(EXCEPTION)"; 
		}
		return ret;
	}


	/**
	 * Converts a double Value into a String with formating a float Value with a Maximum of 2 nachkommastellen
	 * @param doubleValue - Value to be formated
	 * @return - Double Value formated to 2 nachkommastellen
	 */
	public static String doubleF2(double doubleValue) 
	{
		String ret = "";
		try {
			if (n2 == null) {
				n2 = NumberFormat.getInstance();
				n2.setMaximumFractionDigits(2);  // format to max 2 nachkommastellen
			}
			// Same rules as doubleF1 with up to two digits. Example: 2.005 gives "2" or "2.01"
			// depending on its binary value, and trailing zeros are dropped.
			ret = n2.format(doubleValue);
			
		} catch (Exception e) {
			e.printStackTrace();
			ret = "(EXCEPTION)"; 
		}
		return ret;
	}

	
	/**
	 * Converts a double Value into a String with formating a float Value with a Maximum of 3 nachkommastellen
	 * @param doubleValue - Value to be formated
	 * @return - Double Value formated to 3 nachkommastellen
	 */
	public static String doubleF3(double doubleValue) 
	{
		String ret = "";
		try {
			if (n3== null) {
				n3 = NumberFormat.getInstance();
				n3.setMaximumFractionDigits(3);  // format to max 3 nachkommastellen
			}
			ret = n3.format(doubleValue);
			
		} catch (Exception e) {
			e.printStackTrace();
			ret = "(EXCEPTION)"; 
		}
		return ret;
	}

	/**
	 * Converts a double Value into a String with formating a float Value with a Maximum of n nachkommastellen
	 * @param doubleValue - Value to be formated
	 * @param n - Number of Digits after the . should be shown
	 * @return - Double Value formated to n nachkommastellen
	 */
	public static String doubleFn(double doubleValue, int n) 
	{
		String ret = "";
		try {
				// Built fresh per call, so the current default locale applies. An n below 0 acts
				// as 0.
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(n);  // format to max n nachkommastellen
				ret = nf.format(doubleValue);
			
		} catch (Exception e) {
			e.printStackTrace();
			ret = "(EXCEPTION)"; 
		}
		return ret;
	}

}
