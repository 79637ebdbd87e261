/*
 * Both directions go through Java serialization and Base64. Writing serializes the object into a
 * byte array and encodes it; reading decodes the text and deserializes it. Each method catches
 * every exception, logs it under this class's tag and returns null. A caller therefore cannot tell
 * a failed conversion from a stored null object.
 */
package de.torlatec.android.tools.storage;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns a {@link Serializable} object into a string and back, so that {@link PropertyStorage}
 * can keep objects in its string column.
 */
public class StorageTools {

	static String tag = "StorageTools";

	/**
	 * @return the serialized object as Base64 text, or null if it cannot be converted
	 */
	public static String getObjectAsString(Serializable obj) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(obj);
			// Closing flushes the ObjectOutputStream's buffer; taking the bytes before this could
			// miss the end of the stream.
			out.close();
			// NO_WRAP gives text without line breaks, so it fits a single stored value; decoding
			// uses the same flag.
			return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			Log.e(tag, "Not able to convert object to string", e);
			return null;
		}
	}

	/**
	 * @return the object read from a text made by {@link #getObjectAsString(Serializable)}, or null
	 */
	public static Object getObjectFromString(String str) {
		try {
			// Text that is not Base64, not a serialized stream, or that names a class that cannot
			// be loaded, ends in the catch and gives null.
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(str, Base64.NO_WRAP)));
			Object obj = in.readObject();
			in.close();
			return obj;
		} catch (Exception e) {
			Log.e(tag, "Not able to convert string to object", e);
			return null;
		}
	}
}
