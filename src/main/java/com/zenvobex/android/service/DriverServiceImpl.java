/*
 * Keeps one shared driver service that holds the logged-in driver's credentials, session token,
 * last known location and driver state in volatile fields, mirrors them into a private
 * SharedPreferences file, and reaches the backend through DriverRequestMaker. Construction
 * restores the stored values. login fills the credentials from the server reply and saves them.
 * Most remote calls start with requireSession, which logs in again from the stored credentials
 * when no token is held. Replies go through handleResponse, which throws ResponseStatusException
 * unless the JSON status is 100; many calls catch status 1, renew the session once and retry.
 */
package com.zenvobex.android.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.model.driver.FullDriverState;
import com.zenvobex.android.model.driver.FullDriverState.DriverState;
import com.zenvobex.android.model.driver.LocationSp;
import com.zenvobex.android.service.DriverProtocol.BodyResponse;
import com.zenvobex.android.service.DriverProtocol.LoginRequest;
import com.zenvobex.android.service.DriverProtocol.Response;
import com.zenvobex.android.service.DriverProtocol.SessionIDResponse;
import com.zenvobex.android.service.DriverProtocol.SessionResponse;
import com.google.gson.JsonObject;
import com.ivory.Exceptions.NotLoggedInException;
import com.ivory.Exceptions.ResponseStatusException;
import com.ivory.Exceptions.ServiceException;
import com.ivory.Format;
import com.technorides.common.users.Session;
import com.technorides.common.users.UserInfo;

import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import me.android.tools.Quick;
import me.android.tools.reflect.Async;
import me.android.tools.reflect.Async.Observer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Restore, save and clear are synchronized, so their preference edits do not interleave. The state
 * fields are volatile, so a reader on another thread sees the latest reference, but the
 * getLocationJson and remote methods are not synchronized.
 */
public class DriverServiceImpl implements DriverService {
	/**
	 * Default for any string preference that is missing when state is restored.
	 */
	static final String UNDEFINED = "";
	private static final String TAG = "DriverSvc";
	/**
	 * Null means no driver is stored. userInfo hands out this same object.
	 */
	volatile Credentials currentCredentials;
	/**
	 * After restoreSession this is never null: it holds either the stored coordinates or a
	 * no-argument LocationSp.
	 */
	volatile LocationSp location;
	/**
	 * Null means requireSession must log in before any token-based call can run.
	 */
	volatile Session currentSession;
	/**
	 * Starts OFFLINE. login sets ONLINE and logout sets OFFLINE. Its name is sent as "state" in
	 * every location payload.
	 */
	volatile FullDriverState.DriverState currentState;

	/**
	 * Each key names one preference entry. saveSession and restoreSession must use the same key
	 * with the same type, since SharedPreferences throws ClassCastException when an entry is read
	 * as a different type than it was written. The file name is this class's fully qualified name.
	 */
	static interface STORAGE {
		String PREFS_ID = DriverServiceImpl.class.getName();
		String EMAIL = "email", PASSWORD = "password", TOKEN = "token",
				ID = "id", RTAXI = "rtaxi", FIRST_NAME = "firstName",
				RTAXI_ID = "rtaxiId",
				DIGITAL_RADIO_ENABLED = "radio",
				LAST_NAME = "lastName", PLATE = "plate",
				BRAND_COMPANY = "brandCompany", HAD_PAYMET_REQUIRED = "had_payment_required",
				HAD_USER_NUMBER = "had_user_number",
				PHONE = "phone",
				CURRENCY = "currency", MODEL = "model", POOLING_TRIP = "pooling_trip",
				POOLING_TRIP_IN_TRANSACTION = "pooling_trip_in_transaction",
				PREVIEW_ADDRESS_FROM = "preview_address_from",
				PREVIEW_ADDRESS_TO = "preview_address_to",
				PREVIEW_CORPORATE = "preview_corporate",
				PREVIEW_USERNAME = "preview_username",
				PREVIEW_PHONE = "preview_phone",
				PREVIEW_COMMENTS = "preview_comments",
				HAS_DRIVER_DISPATCHER_FUNCTION = "has_driver_dispatcher_function",
				FARE_INITIAL_COST = "fare_initial_cost",
				IS_FARE_CALCULATOR_ACTIVE = "is_fare_calculator_active",
				FARE_COST_PER_KM = "fare_cost_per_km",
				FARE_CONFIG_ACTIVATE_TIME_PER_DISTANCE = "fare_config_activate_time_per_distance",
				FARE_CONFIG_TIME_INITIAL_SEC_WAIT = "fare_config_time_initial_sec_wait",
				FARE_CONFIG_TIME_SEC_WAIT = "fare_config_time_sec_wait",
				FARE_COST_TIME_WAIT_PER_X_SEG = "fare_cost_time_wait_per_x_seg",
				LAT = "lat", LNG = "lng";
	}

	/**
	 * Held only in memory and never persisted, so it returns to UNDEFINED whenever a new instance
	 * is created.
	 */
	String opId = UNDEFINED;

	/**
	 * The application context is stored so the long-lived singleton does not keep a shorter-lived
	 * context such as an Activity alive.
	 */
	final Context ctx;
	/**
	 * One request maker is shared by all calls. Each of its methods returns the raw HttpResponse,
	 * and the callers here decode it.
	 */
	final DriverRequestMaker wrm = new DriverRequestMaker();

	/**
	 * The state is set before restoreSession because restore never touches it, so a restored
	 * driver always starts OFFLINE.
	 */
	private DriverServiceImpl(Context app) {
		this.ctx = app.getApplicationContext();
		this.currentState = DriverState.OFFLINE;
		restoreSession();
	}

	/**
	 * Assigned only inside getInstance.
	 */
	static DriverServiceImpl instance;

	/**
	 * The method is synchronized so two threads cannot both construct an instance. Once created,
	 * any later context argument is ignored.
	 */
	public static synchronized DriverServiceImpl getInstance(Context ctx) {
		if (instance != null) {
			return instance;
		}
		instance = new DriverServiceImpl(ctx);
		return instance;
	}

	@Override
	public synchronized void clearSession() {
		SharedPreferences.Editor ed = ctx.getSharedPreferences(
				STORAGE.PREFS_ID, Context.MODE_PRIVATE).edit();
		clearSession(ed);
	}

	/**
	 * Credential keys are removed only when credentials are held, and the token only when a
	 * session is held. Both fields are then nulled. Location, state and opId are left untouched.
	 */
	synchronized void clearSession(SharedPreferences.Editor ed) {
		Credentials c = getCredentials();
		if (c != null) {
			ed.remove(STORAGE.EMAIL)
					.remove(STORAGE.PASSWORD)
					.remove(STORAGE.RTAXI)
					.remove(STORAGE.ID)
					.remove(STORAGE.FIRST_NAME)
					.remove(STORAGE.LAST_NAME)
					.remove(STORAGE.PLATE)
					.remove(STORAGE.BRAND_COMPANY)
					.remove(STORAGE.MODEL)
					.remove(STORAGE.POOLING_TRIP)
					.remove(STORAGE.POOLING_TRIP_IN_TRANSACTION)
					.remove(STORAGE.HAD_PAYMET_REQUIRED)
					.remove(STORAGE.DIGITAL_RADIO_ENABLED)
					.remove(STORAGE.HAD_USER_NUMBER)
					.remove(STORAGE.CURRENCY)
					.remove(STORAGE.PREVIEW_ADDRESS_FROM)
					.remove(STORAGE.PREVIEW_ADDRESS_TO)
					.remove(STORAGE.PREVIEW_USERNAME)
					.remove(STORAGE.PREVIEW_PHONE)
					.remove(STORAGE.PREVIEW_COMMENTS)
					.remove(STORAGE.PREVIEW_CORPORATE);
		}
		Session s = session();
		if (s != null) {
			ed.remove(STORAGE.TOKEN);
		}
		// The in-memory fields are cleared before the commit, so readers see the logged-out state
		// even while the disk write is pending.
		currentCredentials = null;
		currentSession = null;
		// commit writes synchronously and blocks the calling thread until the file is written.
		ed.commit();
	}

	@Override
	public Session session() {
		return currentSession;
	}

	@Override
	public LocationSp locationSp() {
		return location;
	}

	@Override
	public Credentials getCredentials() {
		return currentCredentials;
	}

	/**
	 * Saving immediately persists the new credentials together with the current token and
	 * location.
	 */
	@Override
	public void setCredentials(Credentials set) {
		this.currentCredentials = set;
		saveSession();
	}

	@Override
	public UserInfo userInfo() {
		return currentCredentials;
	}

	@Override
	public DriverState getState() {
		return currentState;
	}

	/**
	 * The old state is logged first, so passing null stores nothing and fails on toString here,
	 * and a null already held would fail the same way.
	 */
	@Override
	public void setState(DriverState state) {
		Log.d(TAG, "Changing state from " + this.currentState.toString() + " to " + state.toString());
		this.currentState = state;
	}

	@Override
	public void restoreSession() {
		SharedPreferences s = ctx.getSharedPreferences(STORAGE.PREFS_ID, Context.MODE_PRIVATE);
		restoreSession(s);
	}

	/**
	 * Credentials are rebuilt only when an email entry exists. Each missing field falls back to a
	 * default: strings to UNDEFINED, both polling intervals to 10000, currency to "$", flags to
	 * false and fare numbers to 0. For example, a file holding only email and password yields
	 * credentials with a polling interval of 10000. The argument order must match the Credentials
	 * constructor.
	 */
	synchronized void restoreSession(SharedPreferences sp) {
		this.currentCredentials = sp.contains(STORAGE.EMAIL) ? new Credentials(
				sp.getString(STORAGE.EMAIL, UNDEFINED),
				sp.getString(STORAGE.PASSWORD, UNDEFINED),
				sp.getString(STORAGE.RTAXI, UNDEFINED),
				sp.getString(STORAGE.ID, UNDEFINED),
				sp.getString(STORAGE.RTAXI_ID, UNDEFINED),
				sp.getString(STORAGE.FIRST_NAME, UNDEFINED),
				sp.getString(STORAGE.LAST_NAME, UNDEFINED),
				sp.getString(STORAGE.PLATE, UNDEFINED),
				sp.getString(STORAGE.BRAND_COMPANY, UNDEFINED),
				sp.getString(STORAGE.MODEL, UNDEFINED),
				sp.getInt(STORAGE.POOLING_TRIP, 10000),
				sp.getInt(STORAGE.POOLING_TRIP_IN_TRANSACTION, 10000),
				sp.getBoolean(STORAGE.HAD_PAYMET_REQUIRED, false),
				sp.getBoolean(STORAGE.DIGITAL_RADIO_ENABLED, false),
				sp.getBoolean(STORAGE.HAD_USER_NUMBER, false),
				sp.getString(STORAGE.PHONE, UNDEFINED),
				sp.getString(STORAGE.CURRENCY, "$"),
				sp.getBoolean(STORAGE.PREVIEW_ADDRESS_FROM, false),
				sp.getBoolean(STORAGE.PREVIEW_ADDRESS_TO, false),
				sp.getBoolean(STORAGE.PREVIEW_CORPORATE, false),
				sp.getBoolean(STORAGE.PREVIEW_USERNAME, false),
				sp.getBoolean(STORAGE.PREVIEW_PHONE, false),
				sp.getBoolean(STORAGE.PREVIEW_COMMENTS, false),
				sp.getBoolean(STORAGE.HAS_DRIVER_DISPATCHER_FUNCTION, false),
				sp.getBoolean(STORAGE.IS_FARE_CALCULATOR_ACTIVE, false),
				sp.getFloat(STORAGE.FARE_INITIAL_COST, 0),
				sp.getFloat(STORAGE.FARE_COST_PER_KM, 0),
				sp.getInt(STORAGE.FARE_CONFIG_ACTIVATE_TIME_PER_DISTANCE, 0),
				sp.getInt(STORAGE.FARE_CONFIG_TIME_INITIAL_SEC_WAIT, 0),
				sp.getInt(STORAGE.FARE_CONFIG_TIME_SEC_WAIT, 0),
				sp.getFloat(STORAGE.FARE_COST_TIME_WAIT_PER_X_SEG, 0)
		) : null;
		// The LAT key alone decides which branch runs. If LNG is absent, the longitude falls back
		// to UNDEFINED.
		this.location = sp.contains(STORAGE.LAT) ? new LocationSp(sp.getString(STORAGE.LAT, UNDEFINED),
				sp.getString(STORAGE.LNG, UNDEFINED)) : new LocationSp();
		// The session is rebuilt from the token alone, so a token stored without credentials still
		// counts as logged in.
		this.currentSession = sp.contains(STORAGE.TOKEN) ? new Session(
				sp.getString(STORAGE.TOKEN, UNDEFINED)) : null;
	}

	@Override
	public void saveSession() {
		SharedPreferences sp = ctx.getSharedPreferences(STORAGE.PREFS_ID, Context.MODE_PRIVATE);
		saveSession(sp.edit());
	}

	/**
	 * Credentials, token and location are each written when present and removed when null, so the
	 * file always mirrors the in-memory fields after the commit. The POOLING_TRIP key stores
	 * pushLocationInterval.
	 */
	synchronized void saveSession(Editor p) {
		Credentials cc = getCredentials();
		if (cc != null) {
			p.putString(STORAGE.EMAIL, cc.email)
					.putString(STORAGE.PASSWORD, cc.password)
					.putString(STORAGE.RTAXI, cc.rtaxi)
					.putString(STORAGE.RTAXI_ID, cc.rtaxiId)
					.putString(STORAGE.ID, cc.id)
					.putString(STORAGE.FIRST_NAME, cc.firstName)
					.putString(STORAGE.LAST_NAME, cc.lastName)
					.putString(STORAGE.PLATE, cc.plate)
					.putString(STORAGE.BRAND_COMPANY, cc.brandCompany)
					.putString(STORAGE.MODEL, cc.model)
					.putInt(STORAGE.POOLING_TRIP, cc.pushLocationInterval)
					.putInt(STORAGE.POOLING_TRIP_IN_TRANSACTION, cc.poolingTripInTransaction)
					.putBoolean(STORAGE.DIGITAL_RADIO_ENABLED, cc.digitalRadio)
					.putBoolean(STORAGE.HAD_PAYMET_REQUIRED, cc.hadPaymentRequired)
					.putBoolean(STORAGE.HAD_USER_NUMBER, cc.hadUserNumber)
					.putString(STORAGE.PHONE, cc.phone)
					.putString(STORAGE.CURRENCY, cc.currency)
					.putBoolean(STORAGE.PREVIEW_ADDRESS_FROM, cc.previewAddressFrom)
					.putBoolean(STORAGE.PREVIEW_ADDRESS_TO, cc.previewAddressTo)
					.putBoolean(STORAGE.PREVIEW_USERNAME, cc.previewUserName)
					.putBoolean(STORAGE.PREVIEW_PHONE, cc.previewUserPhone)
					.putBoolean(STORAGE.PREVIEW_COMMENTS, cc.previewComment)
					.putBoolean(STORAGE.PREVIEW_CORPORATE, cc.previewCorporate)
					.putBoolean(STORAGE.HAS_DRIVER_DISPATCHER_FUNCTION, cc.hasDriverDispatcherFunction)
					.putBoolean(STORAGE.IS_FARE_CALCULATOR_ACTIVE, cc.isFareCalculatorActive)
					.putFloat(STORAGE.FARE_INITIAL_COST, cc.fareInitialCost)
					.putFloat(STORAGE.FARE_COST_PER_KM, cc.fareCostPerKm)
					.putInt(STORAGE.FARE_CONFIG_ACTIVATE_TIME_PER_DISTANCE, cc.fareConfigActivateTimePerDistance)
					.putInt(STORAGE.FARE_CONFIG_TIME_INITIAL_SEC_WAIT, cc.fareConfigTimeInitialSecWait)
					.putInt(STORAGE.FARE_CONFIG_TIME_SEC_WAIT, cc.fareConfigTimeSecWait)
					.putFloat(STORAGE.FARE_COST_TIME_WAIT_PER_X_SEG, cc.fareCostTimeWaitPerXSeg)
			;
		} else {
			p.remove(STORAGE.EMAIL).remove(STORAGE.PASSWORD)
					.remove(STORAGE.RTAXI)
					.remove(STORAGE.ID).remove(STORAGE.FIRST_NAME)
					.remove(STORAGE.LAST_NAME).remove(STORAGE.PLATE)
					.remove(STORAGE.BRAND_COMPANY).remove(STORAGE.MODEL)
					.remove(STORAGE.POOLING_TRIP)
					.remove(STORAGE.RTAXI_ID)
					.remove(STORAGE.POOLING_TRIP_IN_TRANSACTION)
					.remove(STORAGE.DIGITAL_RADIO_ENABLED)
					.remove(STORAGE.HAD_PAYMET_REQUIRED)
					.remove(STORAGE.HAD_USER_NUMBER)
					.remove(STORAGE.PHONE)
					.remove(STORAGE.CURRENCY)
					.remove(STORAGE.PREVIEW_ADDRESS_FROM)
					.remove(STORAGE.PREVIEW_ADDRESS_TO)
					.remove(STORAGE.PREVIEW_USERNAME)
					.remove(STORAGE.PREVIEW_PHONE)
					.remove(STORAGE.PREVIEW_COMMENTS)
					.remove(STORAGE.PREVIEW_CORPORATE)
					.remove(STORAGE.HAS_DRIVER_DISPATCHER_FUNCTION)
					.remove(STORAGE.IS_FARE_CALCULATOR_ACTIVE)
					.remove(STORAGE.FARE_INITIAL_COST)
					.remove(STORAGE.FARE_COST_PER_KM)
					.remove(STORAGE.FARE_CONFIG_ACTIVATE_TIME_PER_DISTANCE)
					.remove(STORAGE.FARE_CONFIG_TIME_INITIAL_SEC_WAIT)
					.remove(STORAGE.FARE_CONFIG_TIME_SEC_WAIT)
					.remove(STORAGE.FARE_COST_TIME_WAIT_PER_X_SEG);
		}
		// The token is written or removed independently of the credentials.
		Session lss = session();
		if (lss != null) {
			p.putString(STORAGE.TOKEN, lss.token);
		} else {
			p.remove(STORAGE.TOKEN);
		}
		// Because restoreSession always creates a location, this else branch is reached only if
		// location was nulled elsewhere.
		LocationSp sp = locationSp();
		if (sp != null) {
			p.putString(STORAGE.LAT, sp.getLat());
			p.putString(STORAGE.LNG, sp.getLng());
		} else {
			p.remove(STORAGE.LAT);
			p.remove(STORAGE.LNG);
		}
		// Everything is written in one synchronous commit, and the boolean result is ignored.
		p.commit();
	}

	/**
	 * Only email, password and rtaxi are sent. handleResponse throws on any status other than 100
	 * before any field changes, so a failed login leaves session, credentials and state as they
	 * were. On success the caller's creds object itself is filled with the server's profile and
	 * fare settings and then becomes the held credentials.
	 */
	@Override
	public SessionIDResponse login(Credentials creds,
								 Observer<SessionIDResponse> o) {
		LoginRequest info = new LoginRequest();
		info.email = creds.email;
		info.password = creds.password;
		info.rtaxi = creds.rtaxi;

		SessionIDResponse response = handleResponse(wrm.login(info), SessionIDResponse.class);
		this.currentSession = response.toSession();
		creds.id = response.id;
		creds.firstName = response.firstName;
		creds.lastName = response.lastName;
		creds.plate = response.plate;
		creds.brandCompany = response.brandCompany;
		creds.model = response.model;
		creds.pushLocationInterval = response.poolingTrip;
		creds.poolingTripInTransaction = response.poolingTripInTransaction;
		// Boxed flags that are absent from the reply become false instead of causing an unboxing
		// failure.
		creds.digitalRadio = response.digitalRadio == null ? false : response.digitalRadio.booleanValue();
		creds.hadPaymentRequired = response.hadPaymentRequired == null ? false : response.hadPaymentRequired.booleanValue();
		creds.hadUserNumber = response.hadUserNumber == null ? false : response.hadUserNumber.booleanValue();
		creds.phone = response.phone;
		creds.currency = response.currency;
		creds.previewAddressFrom = response.newOpshowAddressFrom;
		creds.previewAddressTo = response.newOpshowAddressTo;
		creds.previewCorporate = response.newOpshowCorporate;
		creds.previewUserName = response.newOpshowUserName;
		creds.previewUserPhone = response.newOpshowUserPhone;
		creds.previewComment = response.newOpComment;
		creds.hasDriverDispatcherFunction = response.hasDriverDispatcherFunction;
		creds.isFareCalculatorActive = response.isFareCalculatorActive;
		creds.fareInitialCost = response.fareInitialCost;
		creds.fareCostPerKm = response.fareCostPerKm;
		creds.fareConfigActivateTimePerDistance = response.fareConfigActivateTimePerDistance;
		creds.fareConfigTimeInitialSecWait = response.fareConfigTimeInitialSecWait;
		creds.fareConfigTimeSecWait = response.fareConfigTimeSecWait;
		creds.fareCostTimeWaitPerXSeg = response.fareCostTimeWaitPerXSeg;
		creds.rtaxiId = response.rtaxiId;
		this.currentCredentials = creds;
		this.currentState = DriverState.ONLINE;
		// The server's coordinates are used only when no usable location is held. A restored
		// location with a non-empty latitude is kept. Concatenation with "" turns each coordinate
		// into its string form.
		if (this.location == null || this.location.getLat().equals("")) {
			this.location = new LocationSp(response.lat + "", response.lng + "");
		}
		// Persists the new token and the filled-in credentials in one commit.
		saveSession();
		return response;
	}

	@Override
	public void logout(Observer<Void> o) {
		handleResponse(wrm.logout(this.currentSession.token));
		this.currentSession = null;
		this.currentState = FullDriverState.DriverState.OFFLINE;
	}

	/**
	 * requireSession runs first, so with no session it performs a full login. A second login then
	 * replaces only the token, parsed as SessionResponse, while the credentials stay as held.
	 */
	public void renewSession() {
		requireSession();
		LoginRequest logi = new LoginRequest();
		logi.email = this.currentCredentials.email;
		logi.password = this.currentCredentials.password;
		logi.rtaxi = this.currentCredentials.rtaxi;
		this.currentSession = handleResponse(wrm.login(logi),
				SessionResponse.class).toSession();
		saveSession();
	}

	@Override
	public String getLocationJson(boolean isInTransaction) {
		requireSession();
		JsonObject obj = new JsonObject();
		obj.addProperty("id", currentCredentials.id);
		if (this.currentCredentials.rtaxiId != null) {
			obj.addProperty("rtaxi", this.currentCredentials.rtaxiId);
		}
		obj.addProperty("state", this.currentState.toString());
		obj.addProperty("date_client", getDateToServer());
		obj.addProperty("action", isInTransaction ? "driver/PullInTransaction" : "driver/PullingTrips");
		if (this.location != null && !this.location.getLat().equals("")) {
			obj.addProperty("lat", this.location.getLat());
			obj.addProperty("lng", this.location.getLng());
		}
		return obj.toString();
	}

	/**
	 * A new formatter is created on each call because SimpleDateFormat is not thread-safe.
	 * Locale.US keeps the digits in ASCII, and the fixed time zone makes the timestamp independent
	 * of the device's zone setting.
	 */
	private String getDateToServer(){
		java.text.SimpleDateFormat frm = new java.text.SimpleDateFormat(
				"yyyy/MM/dd HH:mm:ss", Locale.US);
		TimeZone tz = TimeZone.getTimeZone("America/Buenos_Aires");
		frm.setTimeZone(tz);
		Calendar nc = Calendar.getInstance();
		nc.setTimeInMillis(System.currentTimeMillis());
		return frm.format(nc.getTime());
	}

	/**
	 * Any parse failure, including a null body, is rethrown as the unchecked ServiceException, so
	 * callers handle a single exception type.
	 */
	private JSONObject parseBody(BodyResponse response){
		try {
			return new JSONObject(response.body);
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	@Override
	public String getLocationJson(boolean isInTransaction, String opId) {
		requireSession();
		JsonObject obj = new JsonObject();
		obj.addProperty("id", currentCredentials.id);
		if (this.currentCredentials.rtaxiId != null) {
			obj.addProperty("rtaxi", this.currentCredentials.rtaxiId);
		}
		obj.addProperty("state", this.currentState.toString());
		obj.addProperty("opid", opId);
		obj.addProperty("date_client", getDateToServer());
		obj.addProperty("action", isInTransaction ? "driver/PullInTransaction" : "driver/PullingTrips");
		if (this.location != null && !this.location.getLat().equals("")) {
			obj.addProperty("lat", this.location.getLat());
			obj.addProperty("lng", this.location.getLng());
		}
		return obj.toString();
	}

	@Override
	public String getLocationJson(double lat, double lng, boolean isInTransaction) {
		requireSession();
		JsonObject obj = new JsonObject();
		obj.addProperty("id", currentCredentials.id);
		if (this.currentCredentials.rtaxiId != null) {
			obj.addProperty("rtaxi", this.currentCredentials.rtaxiId);
		}
		obj.addProperty("state", this.currentState.toString());
		obj.addProperty("lat", lat);
		obj.addProperty("lng", lng);
		obj.addProperty("date_client", getDateToServer());
		obj.addProperty("action", isInTransaction ? "driver/PullInTransaction" : "driver/PullingTrips");
		if (lat != 0 && lat != 1){
			if (this.location != null && !this.location.getLat().equals("")) {
				this.location.setLat(lat + "");
				this.location.setLng(lng + "");
			}else{
				this.location = new LocationSp(lat+"",lng+"");
			}
		}
		saveSession();
		return obj.toString();
	}

	@Override
	public String getLocationJson(double lat, double lng, boolean isInTransaction, String opId) {
		requireSession();
		JsonObject obj = new JsonObject();
		obj.addProperty("id", currentCredentials.id);
		if (this.currentCredentials.rtaxiId != null) {
			obj.addProperty("rtaxi", this.currentCredentials.rtaxiId);
		}
		obj.addProperty("state", this.currentState.toString());
		obj.addProperty("lat", lat);
		obj.addProperty("lng", lng);
		obj.addProperty("opid", opId);
		obj.addProperty("date_client", getDateToServer());
		obj.addProperty("action", isInTransaction ? "driver/PullInTransaction" : "driver/PullingTrips");
		if (lat != 0 && lat != 1){
			if (this.location != null && !this.location.getLat().equals("")) {
				this.location.setLat(lat + "");
				this.location.setLng(lng + "");
			}else{
				this.location = new LocationSp(lat+"",lng+"");
			}
		}
		saveSession();
		return obj.toString();
	}

	/**
	 * Returns the held session when there is one. Otherwise, with credentials held, it logs in
	 * again, which calls the network, refills the credentials, sets ONLINE and saves. With neither
	 * held it throws NotLoggedInException.
	 */
	Session requireSession() {
		if (this.currentSession != null) {
			return this.currentSession;
		}
		if (this.currentCredentials == null) {
			throw new NotLoggedInException();
		}
		return login(this.currentCredentials, null).toSession();
	}

	/**
	 * Used when only the status matters; the reply is decoded as a plain Response and then
	 * dropped.
	 */
	void handleResponse(HttpResponse response) throws ResponseStatusException {
		handleResponse(response, Response.class);
	}

	<T extends Response> T handleResponse(HttpResponse response,
												  Class<T> encodedType) throws ResponseStatusException {
		// The whole body is read as a UTF-8 string before decoding, so the same text can be parsed
		// for its status and still be kept raw. In both branches only status 100 passes; any other
		// status becomes a ResponseStatusException carrying that code, which callers inspect.
		String rBody = readResponse(response);
		T result;
		if(encodedType == BodyResponse.class){
			// only the status is decoded; the raw JSON text is kept as body
			SessionResponse encodedObject = Format.fromJSON(rBody, SessionResponse.class);
			if (encodedObject.status != 100) {
				throw new ResponseStatusException(encodedObject.status);
			}
			BodyResponse bodyResponse = new BodyResponse();
			// The unchecked cast holds because this branch runs only when T is BodyResponse.
			result = (T)bodyResponse;
			bodyResponse.body = rBody;
			bodyResponse.status = encodedObject.status;
		}else{
			// Other types are decoded directly into the requested class, so the class must declare
			// every field the caller reads.
			result = Format.fromJSON(rBody, encodedType);
			if (result.status == 100) {
				return result;
			}
			throw new ResponseStatusException(result.status);
		}
		return result;
	}

	/**
	 * Any failure, including a missing entity or a read error, is wrapped in ServiceException.
	 */
	public String readResponse(HttpResponse response) {
		try {
			return Quick.readInputSream(response.getEntity().getContent(),
					"UTF-8");
		} catch (Exception ex) {
			throw new ServiceException(ex);
		}
	}

	@Override
	public void editSettings(Credentials cred, Observer<Void> o) {
		requireSession();
		this.currentCredentials = cred; // Update credentials in memory
		saveSession();
		try {
			handleResponse(wrm.editSettings(currentSession.token, cred));
		} catch (ResponseStatusException ex) {
			if (ex.status != 1)
				throw new ResponseStatusException(ex.status);
			renewSession();
			handleResponse(wrm.editSettings(currentSession.token, cred));
		}
	}

	@Override
	public Bitmap getPhoto(Observer<Bitmap> o) {
		requireSession();
		HttpResponse response = wrm.getDriverPhoto(currentCredentials.email);

		StatusLine statusLine = response.getStatusLine();
		if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
			HttpEntity entity = response.getEntity();
			byte[] bytes = null;
			try {
				bytes = EntityUtils.toByteArray(entity);
			} catch (IOException e) {
				throw new ResponseStatusException(5);
			}
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}else{
			throw new ResponseStatusException(5);
		}
	}

	@Override
	public void uploadPhoto(Bitmap bitmapOrg, Observer<Void> o) {
		requireSession();
		try {
			handleResponse(wrm.uploadPhoto(currentSession.token, bitmapOrg));
		} catch (ResponseStatusException ex) {
			if (ex.status != 1)
				throw new ResponseStatusException(ex.status);
			renewSession();
			handleResponse(wrm.uploadPhoto(currentSession.token, bitmapOrg));
		}
	}

	/**
	 * Returns whatever setOpId last stored, or UNDEFINED if it was never set.
	 */
	@Override
	public String getOpId() {
		return this.opId;
	}

	@Override
	public void setOpId(String opId) {
		this.opId = opId;
	}

	@Override
	public void sendMail(String from, String to, String subject, String message, Observer<JSONObject> o) {
		try {
			wrm.sendEmail(from, to, subject, message);
		} catch (ResponseStatusException ex) {
			if (ex.status != 1)
				throw new ResponseStatusException(ex.status);
			renewSession();
			wrm.sendEmail(from, to, subject, message);
		}
	}

	@Override
	public JSONObject getOperationHistory(String page,Observer<JSONObject> o) {
		requireSession();
		JSONObject response;
		try {
			response = parseBody(handleResponse(wrm.getOperationHistory(currentSession.token, page), BodyResponse.class));
		} catch (ResponseStatusException ex) {
			if (ex.status != 1)
				throw new ResponseStatusException(ex.status);
			renewSession();
			response = parseBody(handleResponse(wrm.getOperationHistory(currentSession.token, page), BodyResponse.class));
		}
		return response;
	}

	@Override
	public JSONObject getScheduledOperations(String page, Async.Observer<JSONObject> o) {
		requireSession();
		JSONObject response;
		try {
			response = parseBody(handleResponse(wrm.getScheduledOperations(currentSession.token, page), BodyResponse.class));
		} catch (ResponseStatusException ex) {
			if (ex.status != 1)
				throw  new ResponseStatusException(ex.status);
			renewSession();
			response = parseBody(handleResponse(wrm.getScheduledOperations(currentSession.token, page), BodyResponse.class));
		}
		return response;
	}

	@Override
	public JSONObject getPendingOperations(String page, Async.Observer<JSONObject> o) {
		requireSession();
		JSONObject response;
		try {
			response = parseBody(handleResponse(wrm.getPendingOperations(currentSession.token, page), BodyResponse.class));
		} catch (ResponseStatusException ex) {
			if (ex.status != 1)
				throw  new ResponseStatusException(ex.status);
			renewSession();
			response = parseBody(handleResponse(wrm.getPendingOperations(currentSession.token, page), BodyResponse.class));
 		}
		return response;
	}

	@Override
	public JSONObject getPendingScheduledOperations(String page, Async.Observer<JSONObject> o) {
		requireSession();
		JSONObject response;
		try {
			response = parseBody(handleResponse(wrm.getPendingScheduledOperations(currentSession.token, page), BodyResponse.class));
		} catch (ResponseStatusException ex) {
			if (ex.status != 1)
				throw  new ResponseStatusException(ex.status);
			renewSession();
			response = parseBody(handleResponse(wrm.getPendingScheduledOperations(currentSession.token, page), BodyResponse.class));
		}
		return response;
	}

	@Override
	public JSONObject getPendingOperationsTotal(Async.Observer<JSONObject> o) {
		requireSession();
		JSONObject response;
		try {
			response = parseBody(handleResponse(wrm.getPendingOperationsTotal(currentSession.token),BodyResponse.class));
		} catch (ResponseStatusException ex) {
			if (ex.status != 1)
				throw  new ResponseStatusException(ex.status);
			renewSession();
			response = parseBody(handleResponse(wrm.getPendingOperationsTotal(currentSession.token),BodyResponse.class));
		}
		return response;
	}

	@Override
	public void acceptPendingScheduledOperation(long id, Async.Observer<Void> o) {
		requireSession();
		try{
			handleResponse(wrm.acceptPendingScheduledOperation(currentSession.token, id),BodyResponse.class);
		} catch (ResponseStatusException ex) {
			if (ex.status != 1)
				throw  new ResponseStatusException(ex.status);
			renewSession();
			handleResponse(wrm.acceptPendingScheduledOperation(currentSession.token, id),BodyResponse.class);
		}
	}

	@Override
	public void rejectPendingScheduledOperation(long id, Async.Observer<Void> o) {
		requireSession();
		try{
			handleResponse(wrm.rejectPendingScheduledOperation(currentSession.token, id),BodyResponse.class);
		} catch (ResponseStatusException ex) {
			if (ex.status != 1)
				throw  new ResponseStatusException(ex.status);
			renewSession();
			handleResponse(wrm.rejectPendingScheduledOperation(currentSession.token, id),BodyResponse.class);
		}
	}

	@Override
	public SessionResponse changePassword(String newPassword, Observer<SessionResponse> o) {
		// Uses the current session directly, without requireSession. On success the token and the
		// stored password are replaced, so renewSession logs in with the new password.
		SessionResponse response = handleResponse(wrm.changePassword(this.currentSession.token, newPassword, this.currentCredentials), SessionResponse.class);
		this.currentSession = response.toSession();
		this.currentCredentials.password = newPassword;
		// The new token and password are written in the same commit, so the stored login stays
		// consistent with the server.
		saveSession();
		return response;
	}
}
