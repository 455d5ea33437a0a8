/*
 * Builds driver-side WebSocket messages and sends them over the connection owned by
 * DriverMessageHandler, which it reaches by overriding getConnection. Each trip step pairs an
 * operation status with a "driver/..." action through the inherited createOperationJson and
 * sendMessage, while location pushes send JSON built by DriverService straight to the connection.
 * getInstance keeps one cached instance.
 */
package com.zenvobex.android.taxista.genericdriver.socket;

import com.zenvobex.android.service.DriverService;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.google.gson.JsonObject;
import com.technorides.common.socket.SocketMessageSender;
import com.technorides.common.trip.TypeOperation;
import com.technorides.common.users.UserService;

import de.tavendo.autobahn.WebSocketConnection;

public class DriverSocketMessageSender extends SocketMessageSender{

    private static DriverSocketMessageSender mInstance;

    public DriverSocketMessageSender(UserService service) {
        super(service);
    }

    /**
     * Only the first caller's service is kept; later arguments are ignored once an instance
     * exists.
     */
    public static DriverSocketMessageSender getInstance(DriverService service) {
        if (mInstance == null) {
            mInstance = new DriverSocketMessageSender(service);
        }
        return mInstance;
    }

    @Override
    protected WebSocketConnection getConnection(){
        return DriverMessageHandler.mConnection;
    }


    /**
     * mService must be a DriverService, as getInstance ensures. When inTransaction is true the
     * location JSON also carries the service's current operation id; otherwise it is a plain
     * position.
     */
    public void pushLocation(double latitude, double longitude, boolean inTransaction) {
        DriverService driverService = (DriverService) mService;
        if (!inTransaction) {
            getConnection().sendTextMessage(driverService.getLocationJson(latitude, longitude, false));
        } else {
            getConnection().sendTextMessage(driverService.getLocationJson(latitude, longitude, true, driverService.getOpId()));
        }
    }

    /**
     * Same choice as above, but uses the location the service already holds.
     */
    public void pushLocation(boolean inTransaction) {
        DriverService driverService = (DriverService) mService;
        if (!inTransaction) {
            getConnection().sendTextMessage(driverService.getLocationJson(false));
        } else {
            getConnection().sendTextMessage(driverService.getLocationJson(true, driverService.getOpId()));
        }
    }

    public void assignTrip(long opid) {
        // Besides the operation fields, adds the user's email, the opid as a string and a fixed
        // time estimate of 300 seconds.
        JsonObject obj = createOperationJson(opid, TypeOperation.ASSIGNEDTAXI, "driver/AssignTrip");
        obj.addProperty("email", mService.userInfo().email);
        obj.addProperty("opid", Long.toString(opid));
        obj.addProperty("timeEstimated", Integer.toString(300)); // 5 min
        sendMessage(obj);
    }

    public void acceptTrip(long opid) {
        JsonObject obj = createOperationJson(opid, TypeOperation.ASSIGNEDTAXI, "driver/AcceptTrip");
        obj.addProperty("email", mService.userInfo().email);
        sendMessage(obj);
    }

    public void cancelTrip(long opid) {
        JsonObject obj = createOperationJson(opid, TypeOperation.CANCELED, "driver/CancelTrip");
        sendMessage(obj);
    }

    public void ringUser(long opid) {
        JsonObject obj = createOperationJson(opid, TypeOperation.HOLDINGUSER, "driver/RingUser");
        sendMessage(obj);
    }

    public void atTripOrigin(long opid) {
        // Sends the same HOLDINGUSER status as ringUser but under the "driver/HoldingUser" action.
        JsonObject obj = createOperationJson(opid, TypeOperation.HOLDINGUSER, "driver/HoldingUser");
        sendMessage(obj);
    }

    public void passengerOnBoard(long opid) {
        JsonObject obj = createOperationJson(opid, TypeOperation.INTRANSACTION, "driver/InTransactionTrip");
        sendMessage(obj);
    }

    public void finishTrip(long opid) {
        JsonObject obj = createOperationJson(opid, TypeOperation.COMPLETED, "driver/FinishTrip");
        sendMessage(obj);
    }

    /*
    *  Confirms that an audio message from the operator was received
    */
    public void ackAudioReceived(String filename, String driverId) {
        JsonObject obj = new JsonObject();
        obj.addProperty("action", "ackMessageReceived");
        obj.addProperty("id", driverId);
        obj.addProperty("filename", filename);
        sendMessage(obj);
    }

    /* Informs via ws that the payment has started, only if connected */

    public void ackPaymentMethodReceived(String token, String opid, String method) {
        JsonObject obj = new JsonObject();
        obj.addProperty("action", "PaymentStarted");
        obj.addProperty("token", token);
        obj.addProperty("opid", opid);
        // When disconnected the message is dropped without any error or retry.
        if (getConnection().isConnected()) {
            sendMessage(obj);
        }
    }

    /* Order an operation by socket (recovery ride) */

    public void getOperation() {
        // A reply whose action parses to GET_OPERATION is routed by DriverMessageHandler to the
        // controller's recoverOperation.
        JsonObject obj = new JsonObject();
        obj.addProperty("action", "getOperation");
        sendMessage(obj);
    }
}
