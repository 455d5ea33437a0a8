/*
 * Builds and sends the driver's HTTP calls to the endpoints listed in API. Most public methods
 * pack their arguments into a parameter map. They pass it, with a fixed Content-Type header and
 * UTF-8 encoding, to the inherited four-argument get or post. Session calls go through sessionGet,
 * which adds the token as "token", and then through get, which adds a Request's JSON as "json".
 * uploadPhoto alone drives its own HttpClient, sending a Base64-encoded JPEG as a form post.
 */
package com.zenvobex.android.service;

import android.graphics.Bitmap;
import android.util.Base64;

import com.zenvobex.android.model.driver.Credentials;
import com.ivory.Exceptions;
import com.ivory.WebRequestMaker;
import com.technorides.common.application.CommonSettings;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Map;

import me.android.tools.Quick;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DriverRequestMaker extends WebRequestMaker{
		
	/**
	 * Gets the automatic login token.
	 * @param info The login request with the driver's credentials.
	 * @return An login response.
	 */
	public HttpResponse login(DriverProtocol.LoginRequest info) {
		// The credentials are not sent as separate parameters; the whole LoginRequest travels as
		// one "json" value, and no token is sent.
		return get(API.LOGIN, Quick.map("json", info.toJSON()));
	}
	
	/**
	 * Closes a client session.
	 * @param sessionToken The client token.
	 * @return An response indicating success/failure.
	 */
	public HttpResponse logout(String sessionToken) {
		// Passes no Request, so only the token parameter is sent.
		return sessionGet(API.LOGOUT, sessionToken);
	}
	
	/**
	 * Edit driver settings.
	 */
	public HttpResponse editSettings(String sessionToken,Credentials cred) {
		
		// Maps Credentials onto the server's parameter names: plate goes as "patente",
		// brandCompany as "marca" and model as "modelo". The token travels as an ordinary
		// parameter.
		return get(
			API.EDIT_SETTINGS,
			Quick.map("Content-Type", "UTF-8"), 
			Quick.map("firstName", cred.firstName, "lastName", cred.lastName, "token", sessionToken, "patente",cred.plate,"marca",cred.brandCompany,"modelo",cred.model,"phone",cred.phone),"UTF-8");
	}
	
	public HttpResponse changePassword(String sessionToken, String newPass, Credentials cred) {
		
		// Uses post with an empty header map. The "current" value is taken from cred.password, so
		// cred must hold the current password.
		return post(
			API.CHANGE_PASSWORD,
			Quick.map(), 
			Quick.map("current", cred.password, "newPass", newPass, "token", sessionToken),"UTF-8");
	}
	
	public HttpResponse getDriverPhoto(String email){	
		// Sends no session token; the driver is identified by email alone.
		return get(API.DRIVERPHOTO,Quick.map("Content-Type", "UTF-8"),Quick.map("email",email),"UTF-8");
	}
	
	public HttpResponse uploadPhoto (String sessionToken,Bitmap bitmapOrg){
		HttpResponse response = null;
		// Creates a fresh client for each upload; the finally block shuts down its connections
		// whether the post succeeds or fails.
		HttpClient httpClient = new DefaultHttpClient();
		
		try{
			HttpPost httpPost = new HttpPost(API.UPLOAD_PHOTO);
			
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			// Quality 100 gives the largest JPEG output, and Base64 then grows it by about a
			// third, so large bitmaps make large request bodies.
			bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 100, bao);
					
			String encodedImage = Base64.encodeToString(bao.toByteArray(), Base64.DEFAULT);  
					
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			 
			nameValuePairs.add(new BasicNameValuePair("image", encodedImage));
			nameValuePairs.add(new BasicNameValuePair("token", sessionToken));
			
			// The image and token are sent as URL-encoded form fields, not as multipart data.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			response = httpClient.execute(httpPost);
			// Read before the client shuts down below.
			response.setEntity(new BufferedHttpEntity(response.getEntity()));
		}catch (Exception e) {
			// Any failure, from compression through execution, surfaces as a ServiceException
			// wrapping the cause.
			throw new Exceptions.ServiceException(e);
		}finally {
			httpClient.getConnectionManager().shutdown();
		}
		    
		return response;		
	}

	// ------------------------------------------------------------------
	// Helper methods
	// ------------------------------------------------------------------

	/**
	 * Without parameters
	 */
	protected HttpResponse sessionGet(String url, String sessionToken) {
		// Delegation chain: no Request is passed, then an empty parameter map, and finally the
		// token is added.
		return sessionGet(url, sessionToken, null);
	}

	protected HttpResponse sessionGet(String url, String sessionToken, DriverProtocol.Request info) {
		return sessionGet(url, sessionToken, info, Quick.map());
	}

	protected HttpResponse sessionGet(
		String url, 
		String sessionToken, 
		DriverProtocol.Request info, 
		Map<String, String> params) throws Exceptions.ServiceException {
		
		// Mutates params: the caller's map gains a "token" entry, replacing any existing one, so
		// the map passed in must be mutable.
		params.put("token", sessionToken);
		return get(url, info, params);
	}

	protected HttpResponse get(String url, DriverProtocol.Request info) throws Exceptions.ServiceException {
		return get(url, info, Quick.map());
	}
		
	protected HttpResponse get(String url, Map<String,String>params) throws Exceptions.ServiceException {
		return get(url,null,params);
	}
	
	protected HttpResponse get(String url, DriverProtocol.Request info, Map<String, String> params) throws Exceptions.ServiceException {
		if (info != null) {
			// A Request becomes a single "json" parameter, overwriting any "json" key the caller
			// already put.
			params.put("json", info.toJSON());
		}
		
		// Every call through this path sends the same Content-Type header value and UTF-8
		// encoding.
		return get(url, Quick.map("Content-Type", "UTF-8"), params,"UTF-8");
	}
	
	public HttpResponse sendEmail (String from,String to, String subject,String message){
		// Sends no session token; sender, recipient, subject and message are plain parameters.
		return get(API.SEND_EMAIL, 
				Quick.map("Content-Type","UTF-8"), 
				Quick.map("from",from, "to", to, "subject",subject, "message",message),"UTF-8");
	}
	
	
	public HttpResponse getOperationHistory (String sessionToken, String page){
		// The listing calls share this shape: page is sent as given, alongside the token, under a
		// "text/json; charset=utf-8" Content-Type instead of the value used elsewhere.
		return get(API.DRIVER_HISTORY, 
				Quick.map("Content-Type","text/json; charset=utf-8"), 
				Quick.map("page",page, "token", sessionToken),"UTF-8");
	}
	
	public HttpResponse getScheduledOperations (String sessionToken, String page){
		return get(API.DRIVER_SCHEDULED,
				Quick.map("Content-Type","text/json; charset=utf-8"), 
				Quick.map("page",page, "token", sessionToken),"UTF-8");
	}
	
	public HttpResponse getPendingOperations(String sessionToken, String page){
		return get(API.DRIVER_PENDING_OPERATIONS, 
				Quick.map("Content-Type","text/json; charset=utf-8"), 
				Quick.map("page",page, "token", sessionToken),"UTF-8");
	}
	
	public HttpResponse getPendingScheduledOperations(String sessionToken, String page){
		return get(API.DRIVER_PENDING_SCHEDULED_OPERATIONS, 
				Quick.map("Content-Type","text/json; charset=utf-8"), 
				Quick.map("page",page, "token", sessionToken),"UTF-8");
	}
	
	public HttpResponse getPendingOperationsTotal(String sessionToken){
		return get(API.DRIVER_PENDING_OPERATIONS_TOTAL, 
				Quick.map("Content-Type","text/json; charset=utf-8"), 
				Quick.map("token", sessionToken),"UTF-8");
	}
	
	public HttpResponse acceptPendingScheduledOperation(String sessionToken, long id){
		// id is sent as its decimal string, so 42 becomes "42".
		return get(API.DRIVER_ACCEPT_PENDING_SCHEDULED_OPERATION, 
			Quick.map("Content-Type","text/json; charset=utf-8"), 
			Quick.map("id", Long.toString(id), "token", sessionToken),"UTF-8");
	}
	
	public HttpResponse rejectPendingScheduledOperation(String sessionToken, long id){
		return get(API.DRIVER_REJECT_PENDING_SCHEDULED_OPERATION, 
			Quick.map("Content-Type","text/json; charset=utf-8"), 
			Quick.map("id", Long.toString(id), "token", sessionToken),"UTF-8");
	}

	/**
	 * Each endpoint URL is HOST plus a fixed path, concatenated exactly as written. Most paths end
	 * with a slash, but SEND_EMAIL and CHANGE_PASSWORD do not, so changing a trailing slash
	 * changes the URL sent.
	 */
	static class API extends CommonSettings.API {
		static final String USER = CommonSettings.API.HOST + "usersTaxistaApi/";
		static final String TAXI = CommonSettings.API.HOST + "taxiApi/";
		static final String MAIL= CommonSettings.API.HOST + "inboxApi/";
		
		static final String LOGIN = USER + "login/";
		static final String LOGOUT  = USER + "logout/";		
		static final String EDIT_SETTINGS = USER + "editSettings/";
		
		static final String DRIVERPHOTO = TAXI + "displayDriverLogoByEmail/";
		static final String UPLOAD_PHOTO = TAXI + "uploadPhoto/";
		
		static final String DRIVER_HISTORY= TAXI + "getOperationHistory/";
		static final String DRIVER_SCHEDULED= TAXI + "getOperationScheduled/";
		
		static final String DRIVER_PENDING_OPERATIONS_TOTAL= TAXI + "getCountPendingOperation/";
		
		static final String DRIVER_PENDING_OPERATIONS= TAXI + "getOperationPending/";
		static final String DRIVER_PENDING_SCHEDULED_OPERATIONS= TAXI + "getPendingOperationScheduled/";
		static final String DRIVER_ACCEPT_PENDING_SCHEDULED_OPERATION= TAXI + "acceptDelayTrip/";
		static final String DRIVER_REJECT_PENDING_SCHEDULED_OPERATION= TAXI + "sendToPendingDelayTrip/";	
		
		static final String SEND_EMAIL= MAIL + "send_email";
		static final String CHANGE_PASSWORD= USER + "changePassword";
	}
}
