/*
 * Checks PropertyStorage against its database: one row per name, static per-name listeners that
 * fire only on a changed value or on explicit request, and objects that round-trip while a failed
 * conversion keeps the old value.
 */
package de.torlatec.android.tools.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import de.torlatec.android.csc.sms.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PropertyStorageTest {

	@Test
	public void stringsByNameOneRowEachAndTheListenerOnChange() {
		final List<String> calls = new ArrayList<String>();
		PropertyListener listener = new PropertyListener() {
			public void stringValueChanged(String name, String value) { calls.add(name + "=" + value); }
		};
		PropertyStorage.setPropertyListener("A", listener);
		PropertyStorage.setPropertyListener("C", listener);
		PropertyStorage storage = new PropertyStorage(Host.app());
		storage.storeString("A", "1");
		// Storing the same value again fires nothing, and B has no listener, so only A=1 and A=2
		// are recorded.
		storage.storeString("A", "1");
		storage.storeString("A", "2");
		storage.storeString("B", null);
		storage.storeString("B", "x");
		assertEquals(List.of("A=1", "A=2"), calls);
		assertEquals("2", storage.readString("A", null));
		assertEquals("x", storage.readString("B", null));
		assertEquals("none", storage.readString("C", "none"));
		// Three writes to A and two to B still leave one row each in prop, so a store updates in
		// place.
		Cursor rows = storage.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM prop WHERE name=? OR name=?", new String[] {"A", "B"});
		rows.moveToFirst();
		assertEquals(2, rows.getInt(0));
		rows.close();
		storage.close();

		// The listener receives the currently stored value even though nothing changed.
		PropertyStorage.callPropertyListener(Host.app(), "A");
		PropertyStorage.callPropertyListener(Host.app(), "C"); // unset: no call
		assertEquals(List.of("A=1", "A=2", "A=2"), calls);
		// Listeners are static per name, so clearing them keeps later tests from seeing these
		// calls.
		PropertyStorage.setPropertyListener("A", null);
		PropertyStorage.setPropertyListener("C", null);
	}

	@Test
	public void objectsRoundTripAndAnUnconvertibleOneKeepsTheOldValue() {
		PropertyStorage storage = new PropertyStorage(Host.app());
		storage.storeObject("O", new ArrayList<String>(List.of("a", "b\nc")));
		assertEquals(List.of("a", "b\nc"), storage.readObject("O"));
		ArrayList<Object> unconvertible = new ArrayList<Object>();
		unconvertible.add(new Object());
		// A plain Object cannot be converted; storeObject does not throw and keeps the earlier
		// list.
		storage.storeObject("O", unconvertible);
		assertEquals(List.of("a", "b\nc"), storage.readObject("O"));
		assertNull(storage.readObject("P"));
		storage.close();
	}
}
