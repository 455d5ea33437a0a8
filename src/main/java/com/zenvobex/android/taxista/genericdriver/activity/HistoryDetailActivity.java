/*
 * Shows one HistoryItem passed in the intent and offers the action that fits its type and status.
 * Taking a scheduled trip, or sending one back, goes through the service with a spinner and closes
 * the screen on success. Any other trip is taken by a socket request, and the screen closes at
 * once.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

/**
 * Details of a trip from the lists. A pending trip can be taken; a scheduled trip of the driver's
 * can be sent back to pending.
 */
public class HistoryDetailActivity extends DriverFragmentActivity {

	@Inject.Content
	public TextView addressFrom;
	@Inject.Content
	public TextView addressTo;
	@Inject.Content
	public TextView createdDate;
	@Inject.Content
	public TextView executionTime;
	@Inject.Content
	public TextView type;
	@Inject.Content
	public TextView status;
	@Inject.Content
	public TextView comments;
	@Inject.Content
	public Button take;
	@Inject.Content
	public Button sendBack;

	private HistoryItem mItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		GO_TO_SPLASH_ON_RESTART = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_detail);

		// The item must be in the intent as the Serializable extra "historyItem"; all the code
		// below reads it.
		mItem = (HistoryItem) getIntent().getSerializableExtra("historyItem");
		addressFrom.setText(address(mItem.getPlaceFrom()));
		addressTo.setText(address(mItem.getPlaceTo()));
		createdDate.setText(mItem.getCreatedDate());
		executionTime.setText(mItem.getExecutionTime());
		type.setText(String.valueOf(mItem.getType()));
		status.setText(mItem.getStatus());
		comments.setText(mItem.getComments());

		boolean scheduled = mItem.getType() == HistoryItem.Type.SCHEDULED;
		// Only the exact text "PENDING" counts. SCHEDULED and PENDING shows take, SCHEDULED with
		// another status shows sendBack, REGULAR and PENDING shows take, and other cases show
		// neither.
		boolean pending = "PENDING".equals(mItem.getStatus());
		take.setVisibility(pending ? View.VISIBLE : View.GONE);
		sendBack.setVisibility(scheduled && !pending ? View.VISIBLE : View.GONE);
	}

	private static String address(HistoryItem.Place place) {
		// A missing place shows as an empty text instead of failing.
		return place == null ? "" : place.getStreet() + " " + place.getStreetNumber();
	}

	@Inject.Listener
	public void take_OnClick(View view) {
		if (mItem.getType() == HistoryItem.Type.SCHEDULED) {
			// closeWhenDone is evaluated before the call, so the spinner appears before the
			// request is sent.
			dS.acceptPendingScheduledOperation(mItem.getId(), closeWhenDone());
		} else {
			// The server's driver/AcceptTrip reply opens the trip.
			DriverSocketMessageSender.getInstance(dS).assignTrip(mItem.getId());
			finish();
		}
	}

	@Inject.Listener
	public void sendBack_OnClick(View view) {
		dS.rejectPendingScheduledOperation(mItem.getId(), closeWhenDone());
	}

	private Async.Observer<Void> closeWhenDone() {
		showSpinner();
		return new Async.Observer<Void>() {
			@Override
			public void onResult(Void result) {
				hideSpinner();
				finish();
			}

			@Override
			public void onError(Throwable error) {
				hideSpinner();
				// On error the spinner closes but the screen stays open, so the driver can retry.
				showInfo(getString(R.string.connection_error));
			}
		};
	}
}
