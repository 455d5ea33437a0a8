/*
 * Driver account data: it extends UserInfo with a vehicle description, an in-memory Bitmap, and
 * settings for location pushes, trip preview fields and fare calculation. The short constructor
 * fills only the login fields and blanks the two ids, while the long one copies every setting in
 * one step. The Integer, Boolean and Float fields stay null unless the long constructor or a
 * caller sets them. plate, brandCompany and model start as empty strings.
 */
package com.zenvobex.android.model.driver;

import android.graphics.Bitmap;

import com.technorides.common.users.UserInfo;

public class Credentials extends UserInfo {

	public Bitmap picture;
    public String plate               = "";
    public String brandCompany        = "";
    public String model               = "";
    /**
     * Raw value with no lower bound; getPushLocationInterval reads it and applies a floor of 5000.
     */
    public Integer pushLocationInterval;
    public Integer poolingTripInTransaction;
    /**
     * These flags and the fare settings below are boxed, so null means not provided, and any code
     * that unboxes them has to check for null first.
     */
    public Boolean hadPaymentRequired, hadUserNumber, digitalRadio;
    public String currency;
    public Boolean previewAddressFrom, previewAddressTo, previewCorporate, previewUserName, previewUserPhone, previewComment, hasDriverDispatcherFunction;
    public Boolean isFareCalculatorActive;
    public Float fareInitialCost, fareCostPerKm;
    public Integer fareConfigActivateTimePerDistance, fareConfigTimeInitialSecWait, fareConfigTimeSecWait;
    public Float fareCostTimeWaitPerXSeg;
    
    /**
     * Login-only constructor: rtaxiId and id become empty strings rather than null, and every
     * boxed setting stays null.
     */
    public Credentials(String email, String password, String rtaxi) {
        this.email = email;
        this.password = password;
        this.rtaxi = rtaxi;
        rtaxiId = "";
        id = "";
    }

    /**
     * Full constructor; callers must follow this parameter order, which differs in places from the
     * field order, for example digitalRadio comes before hadUserNumber here. userPhone is stored
     * in the inherited phone field.
     */
    public Credentials(String email, String password, String rtaxi, String id, String rtaxiId, String firstName,
                       String lastName, String plate, String brandCompany, String model,
                       Integer pushLocationInterval, Integer poolingTripInTransaction,
                       Boolean hadPaymentRequired, Boolean digitalRadio, Boolean hadUserNumber, String userPhone,
                       String currency, Boolean previewAddressFrom, Boolean previewAddressTo,
                       Boolean previewCorporate, Boolean previewUserName, Boolean previewUserPhone, Boolean previewComment,
                       Boolean hasDriverDispatcherFunction,
                       Boolean isFareCalculatorActive, Float fareInitialCost, Float fareCostPerKm, Integer fareConfigActivateTimePerDistance,
                       Integer fareConfigTimeInitialSecWait, Integer fareConfigTimeSecWait, Float fareCostTimeWaitPerXSeg) {
        this.email = email;
        this.password = password;
        this.rtaxi = rtaxi;
        this.id = id;
        this.rtaxiId = rtaxiId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.plate = plate;
        this.brandCompany = brandCompany;
        this.model = model;
        this.pushLocationInterval = pushLocationInterval;
        this.poolingTripInTransaction = poolingTripInTransaction;
        this.hadPaymentRequired = hadPaymentRequired;
        this.hadUserNumber = hadUserNumber;
        this.digitalRadio = digitalRadio;
        this.phone = userPhone;
        this.currency = currency;
        this.previewAddressFrom = previewAddressFrom;
        this.previewAddressTo = previewAddressTo;
        this.previewCorporate = previewCorporate;
        this.previewUserName = previewUserName;
        this.previewUserPhone = previewUserPhone;
        this.previewComment = previewComment;
        this.hasDriverDispatcherFunction = hasDriverDispatcherFunction;
        this.isFareCalculatorActive = isFareCalculatorActive;
        this.fareInitialCost = fareInitialCost;
        this.fareCostPerKm = fareCostPerKm;
        this.fareConfigActivateTimePerDistance = fareConfigActivateTimePerDistance;
        this.fareConfigTimeInitialSecWait = fareConfigTimeInitialSecWait;
        this.fareConfigTimeSecWait = fareConfigTimeSecWait;
        this.fareCostTimeWaitPerXSeg = fareCostTimeWaitPerXSeg;
    }

    /**
     * Returns the stored interval only when it is non-null and at least 5000, otherwise 5000: null
     * gives 5000, 3000 gives 5000, 8000 gives 8000.
     */
    public Integer getPushLocationInterval() {
        Integer ret = 5000;
        if (pushLocationInterval!=null && pushLocationInterval >= ret) {
            ret = pushLocationInterval;
        }
        return ret;
    }
    
    /**
     * These name setters write the fields inherited from UserInfo.
     */
    public void setFirstName(String firstname) {
        firstName = firstname;
    }

    public void setLastName(String lastname) {
        lastName = lastname;
    }
    
	public Bitmap getPicture() {
		return picture;
	}

    public void setPicture(Bitmap pic) {
        this.picture = pic;
	}

	public void setPlate(String plate) {
		this.plate = plate;
    }

    public void setBrandCompany(String brandCompany) {
        this.brandCompany = brandCompany;
    }

    public void setModel(String model) {
        this.model = model;
	}
    
    public void setPhone(String phone) {
    	this.phone = phone;
    }
}
