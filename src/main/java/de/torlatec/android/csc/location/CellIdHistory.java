package de.torlatec.android.csc.location;

import android.content.Context;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;

import de.torlatec.android.tools.format.Numbers;
import de.torlatec.android.tools.location.CellNetwork;
import de.torlatec.android.tools.logconsole.LogConsole;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * CellId History Class
 *  
 * Keeps the recently seen 2G and 3G cell ids. Items expire after VALIDTIME_OF_A_ITEM_IN_MILLISECS.
 * Seeing more different cell ids than the history length within that time leaves the history limits.
 */

public class CellIdHistory {
	/**
	 * 15 min x 3 = 45 min (2,700,000 ms).
	 */
	public static long VALIDTIME_OF_A_ITEM_IN_MILLISECS = (15*60*1000) *3;
	public static long GRACEPERIOD_BEFORE_FIRST_ALARM_IN_MILLSECS = 90 * 1000;
	String lastAlarmInfo = "(none)"; 

	/**
	 * Zero means monitoring has not started. It is set on the first check of a real id.
	 */
	long timeStarted = 0;
	

	public class CellIdHistoryItem {
		public String cellID;			// cellID in the history
		public String localAreaCode;	// Area of the cell, as reported from tel net.
		public long timestamp;			// Time when first seen

		public CellIdHistoryItem(String newId, String localAreaCode) {
			this.cellID = newId;
			this.localAreaCode = localAreaCode;
			// Set once at first sighting. Seeing the id again never refreshes it, so expiry counts
			// from the first sighting.
			timestamp = new Date().getTime();
		}
	}

	/**
	 * Insertion order is kept, so poll always drops the oldest item.
	 */
	Queue<CellIdHistoryItem>  memory2G = new LinkedList<CellIdHistoryItem>();
	Queue<CellIdHistoryItem>  memory3G = new LinkedList<CellIdHistoryItem>();
	int maxMemory2G = 3;	// intentionally not a final (raised at start of monitoring)
	int maxMemory3G = 4;	// intentionally not a final (raised at start of monitoring)

	/**
	 * Lenght of the 2G memory, default is 3
	 * @param length
	 */
	public void setHistoryLength2G(int length) {
		// Shrinking drops the oldest items first. A length of zero or less empties the queue.
		maxMemory2G = length;
		while (memory2G.size() > maxMemory2G) {memory2G.poll();}
	}

	/**
	 * Lenght of the 3G memory, default is 4
	 * @param length
	 */
	public void setHistoryLength3G(int length) {
		maxMemory3G = length;
		while (memory3G.size() > maxMemory3G) {memory3G.poll();}
	}

	/**
	 * Checks if a Cell ID is in History or invalid. 
	 * @param newID Cell Id to check, '-1' cell ID must always be accepted.
	 * @param lac the local area code (not used for the check)
	 * @return true: if the cellID(id) is within history. 
	 */
	public boolean containsCellId(String newID, String lac) {
		// Does not expire old items, so an id past its valid time can still be reported as known.
		// The lac is ignored.
		if(newID.equals("-1")) {	// '-1' is always accepted
			return true;
		} else {
			if(isCellID3G(newID)) { if(contains(memory3G, newID, lac)) { return true; }}
			else {                  if(contains(memory2G, newID, lac)) { return true; }}			
			return false;
		}
	}

	/**
	 * Adds the cellId with its lac and the actual local system time, if it is not yet in the history.
	 * Removes outdated items before adding.
	 * @param newID as reported by network provider
	 * @param lac the local area code
	 * @return are we still within the history limits
	 */
	public boolean isWithinHistoryLimits(String newID, String lac) {
		if(newID.equals("-1")) {	// '-1' is always accepted
			return true;
		} else {

			// We set the startTime on first check during activation of the alarm 
			if(timeStarted == 0) {
				timeStarted = new Date().getTime();
			}

			if(isCellID3G(newID)) {
				// A known id returns before expiry runs, so stale items stay until a new id
				// arrives.
				if(contains(memory3G, newID, lac)) { return true; }
				// Stale items are removed first so they do not count against the limit.
				memory3G = removeOutdatedItems(memory3G);
				CellIdHistoryItem newCellIdHistoryItem = new CellIdHistoryItem(newID, lac);
				memory3G.add(newCellIdHistoryItem);

				// Memory full?
				if (memory3G.size() > maxMemory3G) {

					// Within the grace period the limit grows instead. Example: max 4, a fifth id
					// at 60 s raises max to 5. The same at 100 s raises an alarm.
					if(runningInMillisecons() >= GRACEPERIOD_BEFORE_FIRST_ALARM_IN_MILLSECS) {
						// Long division: 2,700,000 / 60000 gives 45.
						lastAlarmInfo = "3G with more than '"+ memory3G.size()+"' cellids within the last "+Numbers.doubleF1((VALIDTIME_OF_A_ITEM_IN_MILLISECS/60000))+" min";
						memory3G.poll();	// Remove oldest item. Alarm will not restart, as the next call is a contains.
						return false;
					} else {
						LogConsole.log("More than " + maxMemory3G+" cell ids at start of monitoring... raising limit.");
						maxMemory3G++;
					}
				}
			} else {
				// last used cell still on the queue?
				if(contains(memory2G, newID, lac)) { return true; }

				// Out of time?
				memory2G = removeOutdatedItems(memory2G);

				// Add this new id on top of the queue:
				CellIdHistoryItem newCellIdHistoryItem = new CellIdHistoryItem(newID, lac);
				memory2G.add(newCellIdHistoryItem);

				// Memory full?
				if (memory2G.size() > maxMemory2G) {
					
					if(runningInMillisecons() >= GRACEPERIOD_BEFORE_FIRST_ALARM_IN_MILLSECS) {
						lastAlarmInfo = "2G with more than '"+memory2G.size()+"' cellids within the last " +Numbers.doubleF1((VALIDTIME_OF_A_ITEM_IN_MILLISECS/60000))+" min";	
						memory2G.poll();	// Remove oldest item. Alarm will not restart, as the next call is a contains.
						return false;
					} else {
						LogConsole.log("More than " + maxMemory2G+" cell ids at start of monitoring... raising limit.");
						maxMemory2G++;
					}
				}
			}
		}
		return true;
	}

	public void clearHistory() {
		memory2G.clear();
		memory3G.clear();
	}

	/**
	 * The queues are kept. The next check restarts the grace period.
	 */
	public void stopMonitoring() {
		timeStarted = 0;		
	}

	/**
	 * Returns 0 while not started.
	 */
	public long runningInMillisecons() {
		
		if(timeStarted == 0) {
			return timeStarted;
		} else {
			return new Date().getTime() - timeStarted;
		}
	}
	/**
	 * Replaces the history with the neighbouring cells. Every item gets the current area code, and
	 * duplicate ids are not filtered.
	 */
	public void autoSetWithAllCellsInReach(Context parentContext) {
		clearHistory();
		TelephonyManager telephonyManager = (TelephonyManager) parentContext.getSystemService(Context.TELEPHONY_SERVICE);

		// Get all cells in reach and add those to the history
		List<NeighboringCellInfo> cellList = telephonyManager.getNeighboringCellInfo();
		if(cellList != null) {
			Iterator<NeighboringCellInfo> i = cellList.iterator();
			while (i.hasNext()) {
				NeighboringCellInfo cellInfo = i.next(); 
				String newID = cellInfo.getCid() + "";
				LogConsole.log("Adding CellID to History: '"+newID+"'");
				CellIdHistoryItem chi = new CellIdHistoryItem(newID, CellNetwork.getActualLocalAreaCode(parentContext) + "");
				if (isCellID3G(newID)) { memory3G.add(chi); }	// is it a 3G id?
				else                   { memory2G.add(chi); }
			}
				
			// Set 3G history length to items in reach + 3, minimum of 5
			int cur3GHistoryMax4Auto = memory3G.size() + 3;
			// Example: one 3G neighbour gives 4, which is raised to 5. The new limits are always
			// at least count + 3, so the trim removes nothing.
			if(cur3GHistoryMax4Auto <= 4) { cur3GHistoryMax4Auto = 5; }
			int cur2GHistoryMax4Auto = memory2G.size() + 3;
			if(cur2GHistoryMax4Auto <= 3) { cur2GHistoryMax4Auto = 4; }
			
			// Set the auto-History queue lenght
			setHistoryLength3G(cur3GHistoryMax4Auto);
			setHistoryLength2G(cur2GHistoryMax4Auto);
		} else {
			// With no neighbour information, fixed lengths are used.
			setHistoryLength2G(5);
			setHistoryLength3G(6);
		}
	}

	/**
	 * Get the latest item in History (2G, 3G)
	 * 
	 * @return the most recent history item or NULL if no items in queue
	 */
	public CellIdHistoryItem getLatestItem() { 
		// By force ...:
		long greatestTime = -1;
		CellIdHistoryItem winner = null;

		Iterator<CellIdHistoryItem> iterator2G = memory2G.iterator();
		while (iterator2G.hasNext()) {
			CellIdHistoryItem item = iterator2G.next();
			if(item.timestamp > greatestTime) {
				winner = item;
				greatestTime = item.timestamp;
			}
		}
		Iterator<CellIdHistoryItem> iterator3G = memory3G.iterator();
		while (iterator3G.hasNext()) {
			CellIdHistoryItem item = iterator3G.next();
			if(item.timestamp > greatestTime) {
				winner = item;
				greatestTime = item.timestamp;
			}
		}
		return winner;
	}

	// ======================================================================================================================
	// Helpers
	// ======================================================================================================================

	private static boolean isCellID3G(String cellID){
		// "-1" and ids of up to five characters count as 2G.
		if(cellID.length() > 5) {	// ids with more than 5 digits are treated as 3G
			return true;
		}
		return false;	
	}

	private static boolean contains(Queue<CellIdHistoryItem> mem, String cellId, String lac){
		Iterator<CellIdHistoryItem> iterator2G = mem.iterator();
		while (iterator2G.hasNext()) {
			CellIdHistoryItem item = iterator2G.next();
			// Matches on the cell id only. The lac is not compared.
			if(item.cellID.equals(cellId)) {return true;}
		}
		return false;
	}

	private static Queue<CellIdHistoryItem> removeOutdatedItems(Queue<CellIdHistoryItem> mem) {
		long deadline = new Date().getTime() - VALIDTIME_OF_A_ITEM_IN_MILLISECS;
		Queue<CellIdHistoryItem> newMem = new LinkedList<CellIdHistoryItem>();

		Iterator<CellIdHistoryItem> items = mem.iterator();
		while (items.hasNext()) {
			CellIdHistoryItem nextItem = items.next();
			// Items exactly at the deadline are dropped. A new queue keeps the remaining order.
			if(nextItem.timestamp > deadline) {
				newMem.add(nextItem);
			}
		}
		return newMem;
	}
	
	public String getAlarminfo() {
		return lastAlarmInfo;
	}
}
