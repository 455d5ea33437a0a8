/*
 * Declares the driver operations layered on UserService: session persistence, credentials, driver
 * state, the current operation id, location JSON, photos, mail and operation listings.
 * Request-style methods take an Async.Observer. Those with a return type declare the same type the
 * observer receives, as login does with SessionIDResponse.
 */
package com.zenvobex.android.service;

import android.graphics.Bitmap;

import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.model.driver.FullDriverState;
import com.zenvobex.android.model.driver.LocationSp;
import com.technorides.common.users.UserService;

import me.android.tools.reflect.Async;

import org.json.JSONObject;

/**
 * API for communication between the client and the server.
 */
public interface DriverService extends UserService{ 
		
	/**
	 * restoreSession, saveSession and clearSession form the session lifecycle; where the session
	 * is stored is left to the implementation.
	 */
	void restoreSession();
	
	void saveSession();
	
	void clearSession();
	
	void editSettings(Credentials cred, Async.Observer<Void> observer);
	
	DriverProtocol.SessionIDResponse login(Credentials cred, Async.Observer<DriverProtocol.SessionIDResponse> observer);
	
	DriverProtocol.SessionResponse changePassword(String newPass,Async.Observer<DriverProtocol.SessionResponse> observer);
	
	void logout(Async.Observer<Void> observer);
		
	LocationSp locationSp();
	
	FullDriverState.DriverState getState();

	void setState(FullDriverState.DriverState state);
	
	void setCredentials(Credentials credentials);
	
	/**
	 * Four overloads: two take explicit coordinates and two do not. Each pair has one form with an
	 * operation id string and one without.
	 */
	String getLocationJson(double lat, double lng, boolean isDriverRest);
	
	String getLocationJson(double lat, double lng, boolean isDriverRest, String opId);
	
	String getLocationJson(boolean isDriverRest);
	
	String getLocationJson(boolean isDriverRest, String opId);
	
	Credentials getCredentials();
	
	Bitmap getPhoto(Async.Observer<Bitmap> observer);
	
	void uploadPhoto(Bitmap bitmap,Async.Observer<Void> observer);
	
	/**
	 * getOpId and setOpId hold the current operation id as a String, while the pending-scheduled
	 * calls below take a long id.
	 */
	String getOpId();
	
	void setOpId(String opId);
	
	public void sendMail(String from,String to,String subject,String message, Async.Observer<JSONObject> observer) ;
	public JSONObject getOperationHistory(String page, Async.Observer<JSONObject> observer);
	public JSONObject getScheduledOperations(String page, Async.Observer<JSONObject> observer);
	public JSONObject getPendingOperations(String page, Async.Observer<JSONObject> observer);
	public JSONObject getPendingScheduledOperations(String page, Async.Observer<JSONObject> observer);
	public void acceptPendingScheduledOperation(long id, Async.Observer<Void> observer);
	public void rejectPendingScheduledOperation(long id, Async.Observer<Void> observer);
	public JSONObject getPendingOperationsTotal(Async.Observer<JSONObject> observer);
}
