/*
 * Shows the details of the trip in progress: client, pickup and destination addresses with floor
 * and apartment, fare amount, passenger option icons and notes. The constructor only stores the
 * DriverTrip. onCreate inflates the layout and injects the annotated views, and prepare fills
 * them, so prepare must run after onCreate. Address, amount and options come from the trip's
 * operation JSON, while TRIP_ID, CLIENT and NOTES come from the Bundle passed to prepare. Back
 * press dismisses the dialog.
 */
package com.zenvobex.android.taxista.genericdriver.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.taxista.genericdriver.R;
import com.splunk.mint.Mint;

import me.android.tools.reflect.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class InTransactionDialog extends Dialog {
    // Operation Info

    @Inject.Content
    public TextView addressF;
    @Inject.Content
    public TextView addressT;
    @Inject.Content
    public TextView amountT;
    @Inject.Content
    public TextView notes;
    @Inject.Content
    public TextView client;
    @Inject.Content
    public LinearLayout notesLayout;

    @Inject.Content
    public ImageView imageSpecialAssistant;
    @Inject.Content
    public ImageView imageSmoker;
    @Inject.Content
    public ImageView imagePet;
    @Inject.Content
    public ImageView imageMessaging;
    @Inject.Content
    public ImageView imageLuggage;
    @Inject.Content
    public ImageView imageAirport;
    @Inject.Content
    public ImageView imageVip;
    @Inject.Content
    public ImageView imageBill;
    @Inject.Content
    public ImageView imageAirConditioning;
    /**
     * Copied from the bundle's TRIP_ID in prepare; Bundle.getLong gives 0 when the key is missing.
     */
    long mTripId;

    /**
     * Declares no methods; prepare only stores the given instance in mListener.
     */
    public interface Listener {

    }

    Listener mListener;
    DriverTrip mTrip;

    public InTransactionDialog(Context context,
	    DriverTrip trip) {
	super(context, R.style.myCoolDialog);
	this.mTrip = trip;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);

	View view = getLayoutInflater().inflate(
		R.layout.passenger_dialog, null);
	setContentView(view);
	Inject.into(this, getContext(), view);
    }

    public void prepare(Bundle newOperation, Listener listener) {
	try {

	    // Without an operation JSON the dialog is left unfilled and mListener is not set.
	    if (mTrip.operation == null)
		return;

	    JSONObject placeFrom = mTrip.operation
		    .getJSONObject("placeFrom");
	    JSONObject placeTO = mTrip.operation.getJSONObject("placeTo");
	    JSONObject options = mTrip.operation.getJSONObject("options");
	    String addressFrom = placeFrom.getString("street") + " "
		    + placeFrom.getString("streetNumber");
	    mTripId = newOperation.getLong("TRIP_ID");
	    client.setText(newOperation.getString("CLIENT"));
	    addressF.setText(addressFrom);
	    // A floor or apartment that is empty or the text "null" counts as absent. If either is
	    // present, both are appended. For example, "Street 10" with floor 2 and apartment B
	    // becomes "Street 10(2 B)", and with an empty apartment it becomes "Street 10(2 )".
	    if ((placeFrom.getString("appartment") != null
		    && !placeFrom.getString("appartment").equals("null")
		    && !placeFrom.getString("appartment").equals(""))
		    || ((placeFrom.getString("floor") != null
			    && !placeFrom.getString("floor").equals("null")
			    && !placeFrom.getString("floor").equals("")))) {
		addressF.setText(addressF.getText() + "("
			+ placeFrom.getString("floor") + " "
			+ placeFrom.getString("appartment") + ")");
	    }
	    String notesText = newOperation.getString("NOTES");

	    // The destination row is made visible only for a non-empty street.
	    if (placeTO.getString("street") != null
		    && !placeTO.getString("street").equals("")) {
		String addressTo = placeTO.getString("street") + " "
			+ placeTO.getString("streetNumber");
		findViewById(R.id.addressToContainer).setVisibility(View.VISIBLE);
		addressT.setText(addressTo);
	    }
	    // Append floor and apartment after the destination street is set
	    if ((placeTO.getString("appartment") != null
		    && !placeTO.getString("appartment").equals("null")
		    && !placeTO.getString("appartment").equals(""))
		    || ((placeTO.getString("floor") != null
			    && !placeTO.getString("floor").equals("null")
			    && !placeTO.getString("floor").equals("")))) {
		addressT.setText(addressT.getText() + "("
			+ placeTO.getString("floor") + " "
			+ placeTO.getString("appartment") + ")");
	    }
	    // The amount row is shown only for a positive amount; null or zero leaves its visibility
	    // as the layout sets it.
	    if (mTrip.amount != null && mTrip.amount > 0) {
		String amountText = String.valueOf(mTrip.amount);
		findViewById(R.id.amountContainer).setVisibility(View.VISIBLE);
		amountT.setText(amountText);
	    }
	    // Every key read here must exist, since getBoolean throws JSONException on a missing one
	    // and aborts the rest of prepare. When at least one option is true, each false option's
	    // icon is hidden; when none is true, the whole options container is hidden.
	    if (options != null
		    && (options.getBoolean("luggage")
			    || options.getBoolean("smoker")
			    || options.getBoolean("messaging")
			    || options.getBoolean("airConditioning")
			    || options.getBoolean("pet")
			    || options.getBoolean("specialAssistant")
			    || options.getBoolean("airport")
			    || options.getBoolean("invoice") || options
				.getBoolean("vip"))) {

		if (!options.getBoolean("luggage")) {
		    imageLuggage.setVisibility(View.GONE);
		}
		if (!options.getBoolean("smoker")) {
		    imageSmoker.setVisibility(View.GONE);
		}
		if (!options.getBoolean("messaging")) {
		    imageMessaging.setVisibility(View.GONE);
		}
		if (!options.getBoolean("airConditioning")) {
		    imageAirConditioning.setVisibility(View.GONE);
		}
		if (!options.getBoolean("pet")) {
		    imagePet.setVisibility(View.GONE);
		}
		if (!options.getBoolean("specialAssistant")) {
		    imageSpecialAssistant.setVisibility(View.GONE);
		}
		if (!options.getBoolean("airport")) {
		    imageAirport.setVisibility(View.GONE);
		}
		if (!options.getBoolean("invoice")) {
		    imageBill.setVisibility(View.GONE);
		}

		if (!options.getBoolean("vip")) {
		    imageVip.setVisibility(View.GONE);
		}
	    } else {
		findViewById(R.id.optionsContainer).setVisibility(View.GONE);
	    }

	    assert notesText != null;
	    // Empty notes hide the notes row.
	    if (notesText.length() > 0) {
		notes.setText(notesText);
	    } else {
		notesLayout.setVisibility(View.GONE);
	    }

	    mListener = listener;
	} catch (JSONException e) {
	    Mint.logException(e);
	    e.printStackTrace();
	}

    }

    private void reject() {
	dismiss();
    }

    @Override
    public void onAttachedToWindow() {
	super.onAttachedToWindow();
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
    }

    @Override
    public void onBackPressed() {
	reject();
    }
}
