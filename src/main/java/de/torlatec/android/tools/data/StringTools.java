/*
 * Static string helpers: a left-to-right replacement of every occurrence of a word, and digit
 * checks built on Integer.parseInt.
 */
package de.torlatec.android.tools.data;

//******************************************************************************************
//* Class StringTools
//* Contains some static Tools for simple working with Strings
//******************************************************************************************


public class StringTools {

	
	public static String replaceWordInString (String toReplaceIn, String searchWord, String replaceWord) {
		String retStr = toReplaceIn;
		// End of the last inserted replacement; searching resumes after it so text inside a
		// replacement is never matched again.
		int lastIndex = -1;
	
		
        while (retStr.indexOf(searchWord,lastIndex+1) >= 0)
        {   // begin while      
            int index = retStr.indexOf(searchWord,lastIndex+1);
            // Example: "abab" with "b" to "c" finds index 1, sets lastIndex 1, gives "acab", then
            // finds index 3 and gives "acac".
            lastIndex = (index + replaceWord.length())-1;
            String temp = retStr.substring(0,index) + replaceWord;
            // The tail is appended only when the match does not end the string.
            if((index+searchWord.length()) < retStr.length())
            {   // begin if
                temp += retStr.substring(index+searchWord.length());
            }   // end if
            retStr = temp;
        }   // end while

		return retStr;		
	}
	

	/**
	 * True only if parseInt accepts the whole string, so "-5" passes but "2147483648", "1.5" and
	 * null do not.
	 */
	public static boolean isNumber(String stringToTest) {
		boolean returnValue = false;
		
		try {
			Integer.parseInt(stringToTest);
			returnValue = true;
			
		} catch (Exception e) {}
		
		return returnValue;
	}
	
	public static boolean isNumeric(String stringToTest) {
		if (stringToTest == null) return false;
		if (stringToTest.length() == 0) return false;
                 //check for numbers
                for (int x=0; x<stringToTest.length(); x++)
                {
                    // Each character is tested on its own, so signs fail ("-5" is false) while
                    // digit strings of any length pass.
                    if (!StringTools.isNumber(stringToTest.charAt(x) + ""))
                    return false;
                }

                return true;
		
	}
}
