package de.torlatec.android.tools.logconsole;

//**********************************************************************************************************************
//* INTERFACE LogConsoleListener
//* Interface that must be implemented to obtain entered commands from console
//**********************************************************************************************************************
public interface LogConsoleListener {

	/**
	 * Gets the trimmed input, which is an empty string when nothing was typed.
	 */
	void processCommand (String commandString);
	
}
