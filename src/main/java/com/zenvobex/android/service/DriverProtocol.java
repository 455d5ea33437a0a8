/*
 * Defines the data shapes exchanged with the server for driver sessions and trips. Outgoing
 * requests extend Request, whose toJSON hands the object to Format.toJSON, and DriverRequestMaker
 * sends that string as a single "json" parameter. Session responses become a Session that holds
 * only the token. Trip data arrives in two shapes. TripApiResponse and its nested address,
 * options, driver and taxi types are built field by field from a JSONObject. TripResponse is
 * converted into a DriverTrip by toTrip.
 */
package com.zenvobex.android.service;

import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.model.driver.FullDriverState;
import com.ivory.Format;
import com.technorides.common.users.Session;

import java.io.Serializable;

import me.android.tools.Quick;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serialization protocol for requests and responses.
 */
public class DriverProtocol {
	
	static class BodyResponse extends Response {
		public String body;
		public Integer status;
	}
	
	static class MessageResponse {

	}

	/**
	 * toJSON passes the runtime instance to Format.toJSON, so the result reflects the subclass it
	 * is called on, not just this base type.
	 */
	static class Request {
		public String toJSON() {
			return Format.toJSON(this);
		}
	}

	/**
	 * status is a boxed Integer and can be null; unboxing it without a check then throws
	 * NullPointerException.
	 */
	static class Response {
		public Integer status;
	}
	/**
	 * DriverRequestMaker.login sends the whole object, password included, as one "json" parameter
	 * value.
	 */
	static class LoginRequest extends Request {
		public String email;
		public String password;
		public String rtaxi;
	}
	public static class SessionResponse extends Response {
		public String token;
		
		/**
		 * Builds a Session from the token alone; nothing else in the response is carried over.
		 */
		public Session toSession() {
			return new Session(this.token);
		}
	}
	
	public static class SessionIDResponse extends Response {
			
		public String token;
		public String id;
		public String model;
		public String currency;
		public String brandCompany;
		public String firstName;
		public String lastName;
		public Float fareCostPerKm;
		public Float fareInitialCost;
		public Float fareCostTimeWaitPerXSeg;
		public String plate;
		public String phone;
		public String rtaxiId;
		public double lat;
		public double lng;
		public Boolean digitalRadio;
		public Boolean newOpComment;
		public Boolean newOpshowCorporate;
		public Boolean newOpshowAddressFrom;
		public Boolean newOpshowAddressTo;
		public Boolean newOpshowUserName;
		public Boolean newOpshowUserPhone;
		public Integer poolingTrip;
		public Integer poolingTripInTransaction;
		public Integer fareConfigTimeInitialSecWait;
		public Integer fareConfigTimeSecWait;
		public Integer fareConfigActivateTimePerDistance;
		public Boolean isFareCalculatorActive;
		public Boolean hadPaymentRequired;
		public Boolean hadUserNumber;
		public Boolean hasDriverDispatcherFunction;
				
		/**
		 * As with SessionResponse.toSession, only token reaches the Session. The profile, fare and
		 * feature fields above stay on this object and must be read from it directly.
		 */
		public Session toSession() {
			return new Session(this.token);
		}
	}
	
	public static class SignupRequest extends Request {
		public String email;
		public String firstName;
		public String lastName;
		public String phone;
		public String password;
		public String licence;
	}
	
	static class DriverStatusRequest extends Request {
		public enum Status {
			ONLINE, OFFLINE, BLOCKED, INTRAVEL
		}
		/**
		 * lng and lat are boxed Doubles, so a status request can be built without a position.
		 */
		public FullDriverState.DriverState state;
		public Double lng;
		public Double lat;
	}

	
	public static class TripApiResponse implements Serializable{
		/**
		 * Keep this value unchanged when fields change compatibly; otherwise previously serialized
		 * instances fail to deserialize with InvalidClassException.
		 */
		private static final long serialVersionUID = -6223801204735995533L;
		
		public String id;
		public String creationDate;
		public String comments;
		public String status;
		public AddressApiResponse addressFrom;
		public AddressApiResponse addressTo;
		public OptionsApiResponse options;
		public DriverApiResponse driver;
		public TaxiResponse taxista;
		
		/**
		 * Missing string keys default to "". Two server key names differ from the field names:
		 * "createdDate" fills creationDate and "placeFrom" fills addressFrom. Nested objects are
		 * built only when the key holds a JSON object; otherwise the field is null.
		 */
		public TripApiResponse (JSONObject jsonObject) throws JSONException {			
			this.id = jsonObject.optString("id", "");
			this.creationDate = jsonObject.optString("createdDate", "");
			this.comments = jsonObject.optString("comments", "");
			this.status = jsonObject.optString("status", "");
			
			// A present placeFrom without numeric lat and lng makes AddressApiResponse throw
			// JSONException, which aborts this whole constructor.
			this.addressFrom= jsonObject.optJSONObject("placeFrom") != null ? new AddressApiResponse(jsonObject.optJSONObject("placeFrom")) : null;
			// When options is present, it must contain all six boolean keys, or the same exception
			// propagates out of this constructor.
			this.options= jsonObject.optJSONObject("options") != null ? new OptionsApiResponse(jsonObject.optJSONObject("options")) : null;
		}
		
		/**
		 * Leaves every field null.
		 */
		public TripApiResponse () {}
	}
	public static class ServerResponse extends Response {
		public TripResponse trip;
		public MessageResponse message;
	}
	
	public static class TripResponse extends Response {
		public Long id;
		public String comments;
		public String status;
		public String addressFrom;
		public String dto;
		public String piso;
		public String addressNumberFrom;
		public String firstName;
		public String lastName;
		public Float latFrom;
		public Float lngFrom;
		public String phone;
		public Double amount;
		public String creationDate;
		
		/**
		 * The client text is "first last" when Quick.notNull accepts both names, otherwise a fixed
		 * placeholder. For example, "Ana" and "Diaz" give "Ana Diaz".
		 */
		public DriverTrip toTrip() {
			Float distanceMts = null;
			double metersToKms = 1000.0F;		
			String distance;
			
			if (distanceMts != null){
				distance = String.format("%.2f kms", distanceMts/metersToKms);
			} else {
				distance = "Desconocida";
			}
			
			String client;
			
			if (Quick.notNull(this.firstName, this.lastName)) {
				client = String.format("%s %s", this.firstName, this.lastName);
			} else {
				client = "Desconocido";
			}
						
			// Appends addressNumberFrom, piso and dto in that fixed order, each preceded by a
			// space and each skipped when null. For example, "Main", "123", null and "B" give
			// "Main 123 B".
			String addressFrom =  this.addressFrom;
			if( this.addressNumberFrom!=null ){
				addressFrom = addressFrom + " " + this.addressNumberFrom;
			}
			if( this.piso!=null ){
				addressFrom = addressFrom + " "  + this.piso;
			}
			if( this.dto!=null ){
				addressFrom = addressFrom + " " + this.dto;
			}
			
			String addressTo = "";
			
			// The destination text is always empty, and the arguments null, 0F, 0F and false are
			// fixed. Only id, client, address, distance, comments, status, latFrom, lngFrom, phone
			// and amount come from this response.
			return new DriverTrip(null,this.id,client, addressFrom, addressTo, distance, this.comments, this.status, this.latFrom, this.lngFrom,
					0F,0F,false,this.phone,this.amount); 
					
				
		}
	}
	
	public static class TaxiResponse extends Response implements Serializable{
		private static final long serialVersionUID = -3426208528631506305L;
		
		public String nombre;
		public String patente;
		public String marca;
		public String empresa ;
		public String numeroMovil;
		public String modelo;
		public String companyPhone;
		public String email;
		
		
		/**
		 * Every key defaults to "" when absent except email, which stays null, so check email for
		 * null before using it.
		 */
		public TaxiResponse (JSONObject jsonObject) throws JSONException {
			this.nombre = jsonObject.optString("nombre", "");
			this.patente = jsonObject.optString("patente", "");
			this.marca = jsonObject.optString("marca", "");
			this.empresa= jsonObject.optString("empresa", "");
			this.numeroMovil= jsonObject.optString("numeroMovil", "");
			this.modelo= jsonObject.optString("modelo", "");
			this.companyPhone= jsonObject.optString("companyPhone", "");
			this.email = jsonObject.optString("email", null);
		}
		
		public TaxiResponse () {}
		
		public TaxiResponse (Object object) {}
	}
	
	public static class AddressApiResponse extends Response implements Serializable{		
		private static final long serialVersionUID = -3426208528631506305L;
		public String street;	
		public String streetNumber;
		public String locality;
		public String admin1Code;
		public String floor;
		public String appartment;	
		public Double lat;
		public Double lng;
		
		/**
		 * street through appartment default to "". lat and lng are read with getDouble, which
		 * throws JSONException when they are missing or not numeric, so coordinates are mandatory.
		 */
		public AddressApiResponse(JSONObject jsonObject) throws JSONException {
			this.street = jsonObject.optString("street", "");
			this.streetNumber = jsonObject.optString("streetNumber", "");
			this.locality = jsonObject.optString("locality", "");
			this.admin1Code = jsonObject.optString("admin1Code", "");
			this.floor = jsonObject.optString("floor", "");
			this.appartment = jsonObject.optString("appartment", "");
			this.lat = jsonObject.getDouble("lat");
			this.lng = jsonObject.getDouble("lng");
		}
		
		public AddressApiResponse() {}		
	}
	
	public static class DriverApiResponse extends Response implements Serializable {		
		private static final long serialVersionUID = -3426208528631506305L;
		public String brandName;	
		public String carLicense;
		public String vehicleModel;
		public String companyName;
		public String companyPhone;		
		public String movilNumber;
		public String driverName;
			
		/**
		 * Every key is read with optString and defaults to "", so a missing key never raises the
		 * declared JSONException here.
		 */
		public DriverApiResponse(JSONObject jsonObject) throws JSONException {
			this.brandName = jsonObject.optString("brandName", "");
			this.carLicense = jsonObject.optString("carLicense", "");
			this.vehicleModel = jsonObject.optString("vehicleModel", "");
			this.companyName = jsonObject.optString("companyName", "");
			this.companyPhone = jsonObject.optString("companyPhone", "");
			this.movilNumber = jsonObject.optString("movilNumber", "");
			this.driverName = jsonObject.optString("driverName", "");
		}
		
		public DriverApiResponse() {}		
	}
	
	public static class OptionsApiResponse extends Response implements Serializable{
		private static final long serialVersionUID = -3426208528631506305L;
		public Boolean messaging;	
		public Boolean pet;
		public Boolean airConditioning;
		public Boolean smoker;
		public Boolean specialAssistant;		
		public Boolean luggage;
		
		/**
		 * Unlike the other nested types, every option is required: getBoolean throws JSONException
		 * if any of the six keys is missing or not a boolean.
		 */
		public OptionsApiResponse(JSONObject jsonObject) throws JSONException {
			this.messaging = jsonObject.getBoolean("messaging");
			this.pet = jsonObject.getBoolean("pet");
			this.airConditioning = jsonObject.getBoolean("airConditioning");
			this.smoker = jsonObject.getBoolean("smoker");
			this.specialAssistant = jsonObject.getBoolean("specialAssistant");
			this.luggage = jsonObject.getBoolean("luggage"); 			
		}	
		public OptionsApiResponse() {}		
	}
}
