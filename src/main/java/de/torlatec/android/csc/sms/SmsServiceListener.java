/*
 * Callback through which SmsService passes an SMS sender and full text.
 */
package de.torlatec.android.csc.sms;

/**
 * Receiving Class for the data received in the callback processSMS from SmsService 
 * 
 */
public interface SmsServiceListener {
	public void processSMS(String sender, String smsData);
}
