/*
 * Stand-in for the shared common library (no registry serves it): builds operation messages
 * (JSON) with the user's id and company and sends them over the subclass's socket.
 */
package com.technorides.common.socket;

import com.google.gson.JsonObject;
import com.technorides.common.trip.SmsType;
import com.technorides.common.trip.TypeOperation;
import com.technorides.common.users.UserService;

import de.tavendo.autobahn.WebSocketConnection;

public abstract class SocketMessageSender {
    protected final UserService mService;

    public SocketMessageSender(UserService service) {
        mService = service;
    }

    protected abstract WebSocketConnection getConnection();

    protected JsonObject createOperationJson(long opid, TypeOperation status, String action) {
        JsonObject obj = new JsonObject();
        obj.addProperty("action", action);
        obj.addProperty("opid", opid);
        obj.addProperty("status", status.name());
        obj.addProperty("id", mService.userInfo().id);
        obj.addProperty("rtaxi", mService.userInfo().rtaxiId);
        return obj;
    }

    public void sendMessage(JsonObject obj) {
        getConnection().sendTextMessage(obj.toString());
    }

    public void sendSms(long tripId, TypeOperation status, SmsType sms) {
        JsonObject obj = createOperationJson(tripId, status, "driver/SendSms");
        obj.addProperty("sms", sms.name());
        sendMessage(obj);
    }

    public void setAmount(long opid, String amount) {
        JsonObject obj = new JsonObject();
        obj.addProperty("action", "driver/SetAmount");
        obj.addProperty("opid", opid);
        obj.addProperty("amount", amount);
        obj.addProperty("id", mService.userInfo().id);
        obj.addProperty("rtaxi", mService.userInfo().rtaxiId);
        sendMessage(obj);
    }
}
