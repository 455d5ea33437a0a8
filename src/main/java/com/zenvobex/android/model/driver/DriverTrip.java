/*
 * Driver-side trip record that is built from a parsed operation JSON object, from explicit values,
 * or from a Bundle, and that can be written back into a Bundle. Every constructor except the empty
 * one goes through initFromParams, which assigns all fields. The raw operation JSON is kept
 * alongside the flat fields, so getFullAddressFrom can rebuild the start address with the street
 * number that the JSON constructor leaves out. Parse problems are logged through Mint and leave
 * fields at their defaults instead of throwing.
 */
package com.zenvobex.android.model.driver;

import android.os.Bundle;

import com.splunk.mint.Mint;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverTrip {
	public long id;
	public String client;
	public String addressFrom;
	public String addressTo;
	/**
	 * Free text; the JSON constructor always stores the literal "2km" here.
	 */
	public String distance;
	public String notes;
    public String phone;
    /**
     * Null when the JSON has no usable amount; toBundle then skips AMOUNT, and fromBundle reads
     * the missing key back as 0.0.
     */
    public Double amount;
	public String status;
	/**
	 * Boxed so that a trip built with the empty constructor has null points instead of zeros.
	 */
	public Float addressFromLat;
	public Float addressFromLng;
	public Float addressToLat;
    public Float addressToLng;
    /**
     * The JSON constructor always passes false.
     */
    public boolean isQueued;
	
	/*
	 * Empty trip, used when there is no bundle to read from.
	 */
	DriverTrip() {
	}

	/**
	 * Value constructor that hands its arguments to initFromParams unchanged; operation may be
	 * null.
	 */
	public DriverTrip(JSONObject operation, long id, String client, String addressFrom, String addressTo, String distance, 
	        String notes, String state, Float addressFromLat, Float addressFromLng, Float addressToLat, Float addresToLng, boolean isQueued, String userPhone, Double amount) {
	    initFromParams(operation, id, client, addressFrom, addressTo, distance, notes, state, addressFromLat, addressFromLng, addressToLat, addresToLng, isQueued, userPhone, amount);
	}
	
	/**
	 * Create an {@link com.zenvobex.android.model.driver.DriverTrip} from a {@link android.os.Bundle}.
	 */
	public static DriverTrip fromBundle(Bundle bundle) {
	    // A null bundle gives an empty trip: every reference is null and id is 0. Otherwise the
	    // OPERATION string is parsed back into JSON, and the broad catch covers both a missing key
	    // and malformed text. Missing primitive keys come back as Bundle defaults: 0 for id, 0.0f
	    // for coordinates, false for isQueued and 0.0 for amount. A trip with a null amount
	    // therefore returns from a round trip with amount 0.0.
	    DriverTrip tripResponse;	    
        if (bundle == null) {
            tripResponse = new DriverTrip();
        } else {
            JSONObject operationJSON = null;
            try {
                operationJSON = new JSONObject(bundle.getString(BUNDLE.OPERATION));
            } catch (Exception e) {
                // in this case, operation stays null
            }
            
            tripResponse = new DriverTrip(operationJSON,
                bundle.getLong(BUNDLE.TRIP_ID),
                bundle.getString(BUNDLE.CLIENT),
                bundle.getString(BUNDLE.ADDRESS_FROM),
                bundle.getString(BUNDLE.ADDRESS_TO),
                bundle.getString(BUNDLE.DISTANCE),
                bundle.getString(BUNDLE.NOTES),
                bundle.getString(BUNDLE.STATUS),
                bundle.getFloat(BUNDLE.ADDRESS_FROM_LAT),
                bundle.getFloat(BUNDLE.ADDRESS_FROM_LNG),
                bundle.getFloat(BUNDLE.ADDRESS_TO_LAT),
                bundle.getFloat(BUNDLE.ADDRESS_TO_LNG),
                bundle.getBoolean(BUNDLE.IS_QUEUED), 
                bundle.getString(BUNDLE.PHONE_USER), 
                bundle.getDouble(BUNDLE.AMOUNT));
        }	    
		return tripResponse;
	}
	
	/**
	 * Key names shared by toBundle and fromBundle; renaming one breaks reading any Bundle written
	 * with the old key.
	 */
	public interface BUNDLE {
		String OPERATION = "OPERATION";
	    String TRIP_ID = "TRIP_ID";
		String CLIENT = "CLIENT";
		String ADDRESS_FROM = "ADDRESS_FROM";
		String ADDRESS_TO = "ADDRESS_TO";
		String DISTANCE = "DISTANCE";
		String NOTES = "NOTES";
		String STATUS = "STATUS";
		String ADDRESS_FROM_LAT = "ADDRESS_FROM_LAT";
		String ADDRESS_FROM_LNG = "ADDRESS_FROM_LNG";
		String ADDRESS_TO_LAT = "ADDRESS_TO_LAT";
        String ADDRESS_TO_LNG = "ADDRESS_TO_LNG";
        String IS_QUEUED = "IS_QUEUED";
        String PHONE_USER = "PHONE_USER";
        String AMOUNT = "AMOUNT";
	}

	/**
	 * Requires user, placeFrom and placeTo objects, id, comments, status, the user's firstName,
	 * lastName and phone, placeFrom's street, and placeTo's street and streetNumber. If any of
	 * these is missing, the outer catch runs and the trip keeps its defaults with operation null.
	 * addressTo joins street and streetNumber with a space, so "Main" and "12" give "Main 12",
	 * while addressFrom takes the street only.
	 */
	public DriverTrip(JSONObject operation) {
        try {
            JSONObject user = operation.getJSONObject("user");
            JSONObject placeFrom = operation.getJSONObject("placeFrom");
            JSONObject placeTo = operation.getJSONObject("placeTo");
            String placeFromAddres = placeFrom.getString("street");
            String placeToAddress = placeTo.getString("street")+" "+placeTo.getString("streetNumber");
            float placeFromLat = 0.0f;
            float placeFromLng = 0.0f;
            Double amount = null;
            try {
                // The start point comes from the operation's top-level lat and lng, not from
                // placeFrom. If lat parses but lng fails, lat keeps its value and lng stays 0.0f.
                placeFromLat = (float)operation.getDouble("lat");
                placeFromLng = (float)operation.getDouble("lng");
            } catch (NumberFormatException | JSONException e) {
                Mint.logException(e);
            }
            try {
                // Amount is optional; on failure it stays null.
                amount = operation.getDouble("amount");
            } catch (NumberFormatException | JSONException e) {
                Mint.logException(e);
            }
            
            float placeToLat = 0.0f;
            float placeToLng = 0.0f;
            try {
                // The end point comes from placeTo's own lat and lng, with the same
                // partial-fallback behaviour.
                placeToLat = (float)placeTo.getDouble("lat");
                placeToLng = (float)placeTo.getDouble("lng");
            } catch (NumberFormatException | JSONException e) {
                Mint.logException(e);
            }

            // All arguments, including these getters, are evaluated before initFromParams runs, so
            // one missing required key leaves every field unset rather than half-filled. The int
            // id widens to long.
            initFromParams(operation, operation.getInt("id"),
                    user.getString("firstName") + " " + user.getString("lastName"), 
                    placeFromAddres, placeToAddress, "2km", operation.getString("comments"), operation.getString("status"), 
                    placeFromLat, placeFromLng, placeToLat, placeToLng, 
                    false, user.getString("phone"),
                    amount);
        } catch (JSONException e) {
            // Reached only for missing required keys; the object keeps null references, id 0 and
            // isQueued false.
            Mint.logException(e);
            e.printStackTrace();
        }
	    
	}

    /**
     * The only place fields are assigned. A new field also needs a BUNDLE key plus matching lines
     * in toBundle and fromBundle, or it is lost on a round trip.
     */
    private void initFromParams(JSONObject operation, long id, String client, String addressFrom, String addressTo, String distance, String notes, String status, 
            Float addressFromLat, Float addressFromLng, Float addressToLat, Float addresToLng, boolean isQueued, String userPhone, Double amount) {
        this.id = id;
        this.client = client;
        this.addressFrom = addressFrom;
        this.addressTo = addressTo;
        this.distance = distance;
        this.status = status;
        this.notes = notes;
        this.addressFromLat = addressFromLat;
        this.addressFromLng = addressFromLng;
        this.addressToLat = addressToLat;
        this.addressToLng = addresToLng;
        this.operation = operation;
        this.isQueued = isQueued;
        this.phone = userPhone;
        this.amount = amount;
    }

    /**
     * Raw JSON for the trip, or null; toBundle stores it through toString and fromBundle parses it
     * again.
     */
    public JSONObject operation;

	@Override
	public String toString() {
	    // Shows only client, both addresses, distance and notes; null values print as "null".
	    String format = "[TaxiTrip %s from %s to %s (%s), %s]";
	    return String.format(format, client, addressFrom, addressTo, distance, notes);
	}
    

	public Bundle toBundle(){
		Bundle bundle = new Bundle();
		// A trip from a null bundle, from a bundle without a valid OPERATION, or from operation
		// JSON missing a required key has no operation, and then no OPERATION is written.
		if (operation != null) {
		    bundle.putString(BUNDLE.OPERATION, operation.toString());
		}
		bundle.putLong(BUNDLE.TRIP_ID, id);
		bundle.putString(BUNDLE.CLIENT, client);
		bundle.putString(BUNDLE.ADDRESS_FROM, addressFrom);
		bundle.putString(BUNDLE.ADDRESS_TO, addressTo);
        bundle.putString(BUNDLE.DISTANCE, distance);
		bundle.putString(BUNDLE.STATUS, status);
		// Each point is written only when both its coordinates are present.
		if (addressFromLat != null && addressFromLng != null) {
		    bundle.putFloat(BUNDLE.ADDRESS_FROM_LAT, addressFromLat);
		    bundle.putFloat(BUNDLE.ADDRESS_FROM_LNG, addressFromLng);
		}
		if (addressToLat != null && addressToLng != null) {
		    bundle.putFloat(BUNDLE.ADDRESS_TO_LAT, addressToLat);
		    bundle.putFloat(BUNDLE.ADDRESS_TO_LNG, addressToLng);	    
		}
        bundle.putString(BUNDLE.NOTES, notes);
        bundle.putBoolean(BUNDLE.IS_QUEUED, isQueued);
        // Phone is always written, even when it is null.
        bundle.putString(BUNDLE.PHONE_USER, phone);
        if (amount != null) {
            bundle.putDouble(BUNDLE.AMOUNT, amount);
        }
		return bundle;
	}
		
	/**
	 * Returns "" when there is no operation; otherwise it joins placeFrom's street and
	 * streetNumber with a space, so "Main" and "12" give "Main 12". A missing placeFrom, street or
	 * streetNumber reaches the caller as JSONException.
	 */
	public String getFullAddressFrom() throws JSONException {
	    String from = "";
	    if (operation != null) {
	        JSONObject placeFrom = operation.getJSONObject("placeFrom");
	        if (placeFrom != null){
	            from += placeFrom.getString("street");
	            from += " "+placeFrom.getString("streetNumber");
	        }
	    }
	    return from;
	}
}
