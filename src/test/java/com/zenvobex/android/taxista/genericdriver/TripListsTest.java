/*
 * Tests the driver app's screens for available and scheduled trips. A screen is launched through
 * host, and the tests drive the server through server and read trips back with trip(id). Rows,
 * screens and replies arrive later, so every check waits through host.runUntil, waitFor or await
 * instead of asserting at once. The checks cover paging on scroll, the empty-list texts, and the
 * take and send-back buttons on the detail screen. Each test logs in first, and the account it
 * uses decides which trips the lists hold.
 */
package com.zenvobex.android.taxista.genericdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;
import android.widget.TabHost;

import com.google.gson.JsonObject;
import com.zenvobex.android.taxista.genericdriver.activity.AvailableTripsActivity;
import com.zenvobex.android.taxista.genericdriver.activity.HistoryDetailActivity;
import com.zenvobex.android.taxista.genericdriver.activity.HistoryItem;
import com.zenvobex.android.taxista.genericdriver.activity.ScheduledActivity;
import com.zenvobex.android.taxista.genericdriver.activity.TripActivity;

import org.junit.Test;

/**
 * The available and scheduled trip lists and their details, and the location push in a trip.
 */
public class TripListsTest extends AppTest {

	/**
	 * Passes on runUntil's result after polling for up to 5000 ms. The match is exact, so a list
	 * that overshoots (12 rows when 11 are expected) fails just as one that is short.
	 */
	private boolean rows(ListView list, int count) throws Exception {
		return host.runUntil(() -> list.getAdapter().getCount() == count, 5000);
	}

	/** Scrolls to the last row, which loads the next page. */
	private void scrollDown(ListView list) throws Exception {
		// On a 10-row page this selects row 9, the last one.
		list.setSelection(list.getAdapter().getCount() - 1);
		// Gives pending work 300 ms before the caller polls the row count.
		host.run(300);
	}

	/**
	 * Clicks with a null view and id 0, so the click is decided by position alone. Returns the top
	 * screen cast to the detail screen, after asserting it came up.
	 */
	private HistoryDetailActivity open(ListView list, int position) throws Exception {
		list.performItemClick(null, position, 0);
		assertTrue(waitFor(HistoryDetailActivity.class));
		return (HistoryDetailActivity) host.top();
	}

	/**
	 * Assumes every adapter item is a HistoryItem; any other item throws ClassCastException.
	 */
	private static long id(ListView list, int position) {
		return ((HistoryItem) list.getAdapter().getItem(position)).getId();
	}

	/**
	 * After the cancellations, the available list pages in 10 rows and then 1. A resume while a
	 * page is loading must not duplicate rows. Taking a regular trip sends AssignTrip and opens
	 * TripActivity.
	 */
	@Test
	public void availableRegularTripsPageOnScrollAndTakingOneOpensTheTrip() throws Exception {
		loginAs(ANA, ANA_PASSWORD);
		// the passengers cancel every pending scheduled trip: that tab is empty
		for (long id = 60; id <= 70; id++) {
			// Sends eleven cancellations, for opids 60 through 70, to driver "101", the same id
			// the taken trip must carry at the end.
			server.sendToDriver("101", "{action:'passenger/CancelTrip', opid:" + id + "}");
		}
		AvailableTripsActivity trips = host.launch(AvailableTripsActivity.class);
		assertTrue(rows(trips.list, 10));
		assertEquals(View.GONE, trips.emptyList.getVisibility());
		assertEquals("REGULAR", ((HistoryItem) trips.list.getAdapter().getItem(0)).getType().name());
		// Kept so the check after resume can show that page 0 is shown again, not a later page.
		long first = id(trips.list, 0);
		// the screen comes back while the next page is on its way: page 0 is shown again
		ListView list = trips.list;
		// Selects the last row of page 0 and lays the list out at its current size, so that the
		// scroll is applied before the screen is paused and resumed.
		list.setSelection(9);
		list.measure(MeasureSpec.makeMeasureSpec(list.getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(list.getHeight(), MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		// The last entry in host.screens is the newest screen; pausing and resuming it brings it
		// back while the next page may still be on its way.
		host.screens.get(host.screens.size() - 1).pause().resume();
		assertTrue(rows(trips.list, 10));
		host.run(500);
		// Still exactly 10 rows after 500 ms more, so a late second page was not appended to the
		// reloaded first page.
		assertEquals(10, trips.list.getAdapter().getCount());
		assertEquals(first, id(trips.list, 0));
		scrollDown(trips.list);
		assertTrue(rows(trips.list, 11));
		// the next page is empty: the trips already shown stay, without the empty text
		scrollDown(trips.list);
		host.run(300);
		assertEquals(View.GONE, trips.emptyList.getVisibility());
		// The scheduled tab loads too; with every pending scheduled trip cancelled, it shows its
		// empty text and has no rows.
		assertTrue(host.runUntil(() -> trips.emptyListScheduled.getVisibility() == View.VISIBLE, 3000));
		assertEquals(0, trips.listScheduled.getAdapter().getCount());

		// Read before the click; the AssignTrip message and the stored trip must both carry this
		// id.
		long opid = id(trips.list, 0);
		HistoryDetailActivity detail = open(trips.list, 0);
		// When opened from the available list, the detail offers take and hides send back.
		assertEquals(View.VISIBLE, detail.take.getVisibility());
		assertEquals(View.GONE, detail.sendBack.getVisibility());
		detail.take.performClick();
		// Waits up to 3000 ms for an AssignTrip message with this opid; null means none came.
		assertNotNull(await("driver/AssignTrip", m -> m.get("opid").getAsLong() == opid, 3000));
		assertTrue(waitFor(TripActivity.class));
		assertEquals("101", trip(opid).get("driver").getAsString());
		// in a trip the position goes out as PullInTransaction with the trip's opid
		assertNotNull(await("driver/PullInTransaction", m -> m.get("opid").getAsLong() == opid, 7000));
	}

	/**
	 * The second tab, index 1, pages 10 rows and then 1. Taking row 3 assigns that scheduled trip
	 * to driver "101".
	 */
	@Test
	public void availableScheduledTripsPageAndOneIsTaken() throws Exception {
		loginAs(ANA, ANA_PASSWORD);
		AvailableTripsActivity trips = host.launch(AvailableTripsActivity.class);
		((TabHost) trips.findViewById(R.id.tabhost)).setCurrentTab(1);
		assertTrue(rows(trips.listScheduled, 10));
		scrollDown(trips.listScheduled);
		assertTrue(rows(trips.listScheduled, 11));
		assertEquals(View.GONE, trips.emptyListScheduled.getVisibility());

		// Row 3 is any row past the first; its id is read before the detail opens.
		long id = id(trips.listScheduled, 3);
		HistoryDetailActivity detail = open(trips.listScheduled, 3);
		assertEquals(View.VISIBLE, detail.take.getVisibility());
		detail.take.performClick();
		// Unlike a regular trip, taking a scheduled one returns to the lists screen instead of
		// opening TripActivity.
		assertTrue(waitFor(AvailableTripsActivity.class));
		JsonObject trip = trip(id);
		assertEquals("ASSIGNEDTAXI", trip.get("status").getAsString());
		assertEquals("101", trip.get("driver").getAsString());
	}

	/**
	 * The driver's own scheduled trips page 10 rows and then 1. Their detail offers send back in
	 * place of take.
	 */
	@Test
	public void scheduledTripsPageAndOpenTheirDetails() throws Exception {
		loginAs(ANA, ANA_PASSWORD);
		ScheduledActivity scheduled = host.launch(ScheduledActivity.class);
		assertTrue(rows(scheduled.list, 10));
		scrollDown(scheduled.list);
		assertTrue(rows(scheduled.list, 11));
		// A scroll past the last page must leave the rows already shown in place, so the empty
		// text stays hidden.
		scrollDown(scheduled.list);
		host.run(300);
		assertEquals(View.GONE, scheduled.emptyList.getVisibility());
		HistoryDetailActivity detail = open(scheduled.list, 0);
		// The reverse of the available list: take is hidden, send back is shown, and the status
		// reads ASSIGNEDTAXI.
		assertEquals(View.GONE, detail.take.getVisibility());
		assertEquals(View.VISIBLE, detail.sendBack.getVisibility());
		assertEquals("ASSIGNEDTAXI", detail.status.getText().toString());
	}

	/**
	 * The BRUNO account has a single scheduled trip, opid 31. Sending it back empties the list
	 * once the screen returns.
	 */
	@Test
	public void sendingTheOnlyScheduledTripBackLeavesTheEmptyText() throws Exception {
		loginAs(BRUNO, BRUNO_PASSWORD);
		ScheduledActivity scheduled = host.launch(ScheduledActivity.class);
		assertTrue(rows(scheduled.list, 1));
		HistoryDetailActivity detail = open(scheduled.list, 0);
		detail.sendBack.performClick();
		assertTrue(waitFor(ScheduledActivity.class));
		// Sending back returns trip 31 to PENDING and removes its driver field entirely, rather
		// than leaving it empty.
		assertEquals("PENDING", trip(31).get("status").getAsString());
		assertFalse(trip(31).has("driver"));
		// The list reloads after the detail closes, so the empty text may take a moment to appear.
		assertTrue(host.runUntil(() -> scheduled.emptyList.getVisibility() == View.VISIBLE, 3000));
		assertEquals(0, scheduled.list.getAdapter().getCount());
	}
}
