/*
 * Receives text frames on one shared WebSocket connection, parses each as JSON, acknowledges it by
 * its message_id, then turns its "action" string into an enum value and routes it to the
 * registered activity or that activity's controller. The activity and controller are shared state
 * set through setActivity, and most actions cast the activity to a specific screen type, so
 * delivery depends on which screen is registered at that moment. When the connection closes, codes
 * 3000 and 3001 log the driver out. Every close then starts a main-thread loop that calls
 * connectSocket until the connection reports connected.
 */
package com.zenvobex.android.taxista.genericdriver.handler;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenvobex.android.taxista.genericdriver.activity.DriverActivityController;
import com.zenvobex.android.taxista.genericdriver.activity.DriverFragmentActivity;
import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;
import com.zenvobex.android.taxista.genericdriver.activity.SettingsActivity;
import com.zenvobex.android.taxista.genericdriver.activity.TripActivity;
import com.google.gson.JsonObject;
import com.splunk.mint.Mint;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketConnectionHandler;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler para conexion WS
 * Encapsula las especificidades de los tipos de mensajes.
 */
public class DriverMessageHandler extends WebSocketConnectionHandler {

    /**
     * Single connection for the process; DriverSocketMessageSender sends through this same object
     * by returning it from getConnection.
     */
    public static final WebSocketConnection mConnection = new WebSocketConnection();
    /**
     * Created eagerly when the class loads, so instance() never returns null.
     */
    private static DriverMessageHandler _instance = new DriverMessageHandler();
    /**
     * Delay in milliseconds between reconnect attempts.
     */
    public static final int RECONNECT_TIMER = 3000;
    private static final String TAG = "MessageHandler";
    private DriverFragmentActivity mActivity = null;
    private DriverActivityController mController;
    /**
     * Non-null while a reconnect loop is scheduled; reconnect checks it so that only one loop runs
     * at a time.
     */
    private Handler reconnectHandler;

    public static DriverMessageHandler instance() {
        return _instance;
    }

    @Override
    public void onOpen() {
        Log.d(TAG, "Status: Connected to ");
        // The controller is notified before the activity; the try below swallows any exception,
        // including one from a null activity.
        if (mController != null) {
            mController.onConnectionStatusUpdated();
        }
        try {
            mActivity.onSocketConnectionOpened();
            mActivity.showConnectionStatusIcon(true);
        } catch (Exception e) {
        }
    }

    /**
     * The runnable reposts itself every RECONNECT_TIMER ms while disconnected. A failing
     * connectSocket call, including one on a null activity, is logged and tried again. Once
     * connected, it removes itself and clears reconnectHandler, so a later close can start a fresh
     * loop.
     */
    public void reconnect() {
        if (reconnectHandler == null) {
            Log.d("Reconnecting", "Creating timer");
            reconnectHandler = new Handler(Looper.getMainLooper());
            Runnable reconnectRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!isConnected()) {
                        try {
                            Log.d("Reconnecting", "Trying to reconnect");
                            mActivity.connectSocket();
                        } catch (Exception e) {
                            Log.d("Reconnecting", "No connection");
                        }
                        reconnectHandler.postDelayed(this, RECONNECT_TIMER);
                    } else {
                        Log.d("Reconnecting", "Already connected");
                        if (reconnectHandler != null) {
                            reconnectHandler.removeCallbacks(this);
                            reconnectHandler = null;
                        }
                    }

                }
            };
            // The first attempt runs on the next pass of the main looper, not after the delay.
            reconnectHandler.post(reconnectRunnable);
        }
    }

    public boolean isConnected() {
        return mConnection.isConnected();
    }

    @Override
    public void onTextMessage(String payload) {
        Log.d(TAG, "Message: " + payload);
        JSONObject message;
        String action;
        try {
            // Payloads that are not JSON or have no string "action" are reported to Mint and
            // dropped without an acknowledgement.
            message = new JSONObject(payload);
            action = message.getString("action");
        } catch (JSONException e) {
            Mint.logException(e);
            return;
        }

        try {
            // The acknowledgement goes out before dispatch, so the message is marked read even if
            // delivery then throws; any exception from either step is reported to Mint.
            acknowledge(message);
            dispatch(action, message);
        } catch (Exception e) {
            Mint.logException(e);
        }
    }

    private void acknowledge(JSONObject message) {

        String messageId;

        try {
            // Messages without a message_id are logged and get no reply; dispatch still handles
            // them.
            messageId = message.getString("message_id");
        } catch (JSONException e) {
            Log.d(TAG, "Message without messageId: " + message.toString());
            return;
        }

        // Reply shape: {"message_id": <id>, "action": "messenger/ReadMessage"}.
        JsonObject obj = new JsonObject();
        obj.addProperty("message_id", messageId);
        obj.addProperty("action", "messenger/ReadMessage");

        mConnection.sendTextMessage(obj.toString());
    }

    private void dispatch(String action, JSONObject message) {
        // Every received action is logged as a Mint event, even one that is then dropped.
        Mint.logEvent("WS recd. - " + action);
        // With no live activity the message is logged and discarded, not queued.
        if (mActivity != null && !mActivity.isFinishing()) {
            // For example "driver/NewTrip" parses to NEW_TRIP and goes to
            // MainActivity.showNewTrip. A cast to a screen type other than the registered one
            // throws ClassCastException, which onTextMessage catches and reports.
            WebSocketAction.ACTIONS parsedAction = WebSocketAction.parseAction(action);
            switch (parsedAction) {
                case NEW_TRIP:
                    ((MainActivity) mActivity).showNewTrip(message);
                    break;
                case ACCEPT_TRIP:
                    mController.onAssignTrip(message);
                    break;
                case RING_USER:
                    ((TripActivity) mActivity).ringUser(message);
                    break;
                case HOLDING_USER:
                    ((TripActivity) mActivity).holdingUser(message);
                    break;
                case IN_TRANSACTION_TRIP:
                    ((TripActivity) mActivity).inTransactionTrip(message);
                    break;
                case FINISH_TRIP:
                    ((TripActivity) mActivity).finishTrip(message);
                    break;
                case CANCEL_TRIP:
                    // Checks the raw action string: "passenger/CancelTrip" or any action
                    // containing "company" goes to the controller, while others such as
                    // "driver/CancelTrip" go to the trip screen.
                    if (action.contains("passenger") || action.contains("company")) {
                        mController.onCancelTripPassenger(message);
                    } else {
                        ((TripActivity) mActivity).cancelTrip(message);
                    }
                    break;
                // A set amount is handled by the same trip-screen method as a finished trip.
                case SET_AMOUNT:
                    ((TripActivity) mActivity).finishTrip(message);
                    break;
                case PAYMENT_STARTED:
                    mController.onPaymentStarted(message);
                    break;
                case SEND_SMS:
                    try {
                        // SMS is shown only when the action text lacks "driver", so
                        // "driver/SendSms" is received but not shown.
                        if (!message.getString("action").contains("driver")) {
                            mController.showSms(message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case GET_OPERATION:
                    mController.recoverOperation(message);
                    break;
                case PARKING:
                    ((MainActivity) mActivity).onParkingNotification(message);
                    break;
                case RESET_AMOUNT:
                    mActivity.showSetAmount(message);
                    break;
                case ALERT_NEW_AUDIO:
                    mController.onMessagePlayAudio(message);
                    break;
                case ALERT_NEW_AUDIO_BROADCAST:
                    mController.onMessagePlayAudio(message);
                    break;
                case CREDIT_TRANSACTION_FINISHED:
                    mController.onCreditTransactionFinished(message);
                // UNKNOWN and any unlisted value land here and do nothing.
                default:
                    break;
            }
        } else {
            Log.e(TAG, "Activity " + mActivity + " is null or finishing, can't deliver message");
        }
    }

    @Override
    public void onClose(int code, String reason) {
        // The controller hears about every close, whatever the code.
        if (mController != null) {
            mController.onConnectionStatusUpdated();
        }

        // Code 3000 logs out the trip, main or settings screen. Code 3001 calls each of the trip
        // and main screens' own logoutAttack method, and settings falls back to logout. Other
        // codes skip logout.
        if (code == 3000) {
            if (mActivity != null && mActivity instanceof TripActivity) {
                mActivity.logout();
            } else if (mActivity != null && mActivity instanceof MainActivity) {
                mActivity.logout();
            } else if (mActivity != null && mActivity instanceof SettingsActivity) {
                mActivity.logout();
            }
        } else if (code == 3001) {
            if (mActivity != null && mActivity instanceof TripActivity) {
                ((TripActivity) mActivity).logoutAttack();
            } else if (mActivity != null && mActivity instanceof MainActivity) {
                ((MainActivity) mActivity).logoutAttack();
            } else if (mActivity != null && mActivity instanceof SettingsActivity) {
                mActivity.logout();
            }
        }

        // Any exception here, including one from a null activity, is swallowed so that reconnect
        // below still runs.
        try {
            assert mActivity != null;
            mActivity.onSocketConnectionClosed();
            mActivity.showConnectionStatusIcon(false);
        } catch (Exception e) {
        }

        // A reconnect loop starts after every close, including the closes that just logged the
        // driver out.
        reconnect();
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Passing null clears the activity but keeps the last controller, so onOpen and onClose keep
     * notifying it.
     */
    public void setActivity(DriverFragmentActivity activity) {
        mActivity = activity;
        if (activity != null) {
            mController = activity.getController();
        }
    }

    /**
     * Maps server action strings such as "driver/NewTrip" onto ACTIONS values for dispatch.
     */
    public static final class WebSocketAction {
        public enum ACTIONS {
            /**
             * UNKNOWN is returned for any name that has no entry in the map below.
             */
            NEW_TRIP, ACCEPT_TRIP, RING_USER, HOLDING_USER, IN_TRANSACTION_TRIP, FINISH_TRIP, CANCEL_TRIP, SET_AMOUNT, PAYMENT_STARTED, SEND_SMS, GET_OPERATION, PARKING, RESET_AMOUNT, ALERT_NEW_AUDIO, ALERT_NEW_AUDIO_BROADCAST, CREDIT_TRANSACTION_FINISHED, UNKNOWN
        }

        public static ACTIONS parseAction(String receivedAction) {
            // The lookup map is rebuilt as a new anonymous HashMap on every call.
            final HashMap<String, ACTIONS> actionsAdapter = new HashMap<String, ACTIONS>() {
                {
                    put("NEW_TRIP", ACTIONS.NEW_TRIP);
                    put("ACCEPT_TRIP", ACTIONS.ACCEPT_TRIP);
                    put("RING_USER", ACTIONS.RING_USER);
                    put("HOLDING_USER", ACTIONS.HOLDING_USER);
                    put("IN_TRANSACTION_TRIP", ACTIONS.IN_TRANSACTION_TRIP);

                    put("FINISH_TRIP", ACTIONS.FINISH_TRIP);
                    put("CANCEL_TRIP", ACTIONS.CANCEL_TRIP);
                    put("SET_AMOUNT", ACTIONS.SET_AMOUNT);
                    put("PAYMENT_STARTED", ACTIONS.PAYMENT_STARTED);
                    put("SEND_SMS", ACTIONS.SEND_SMS);
                    put("GET_OPERATION", ACTIONS.GET_OPERATION);
                    put("PARKING", ACTIONS.PARKING);
                    put("RESET_AMOUNT", ACTIONS.RESET_AMOUNT);
                    put("ALERT_NEW_AUDIO", ACTIONS.ALERT_NEW_AUDIO);
                    put("ALERT_NEW_AUDIO_BROADCAST", ACTIONS.ALERT_NEW_AUDIO_BROADCAST);
                    put("CREDIT_TRANSACTION_FINISHED", ACTIONS.CREDIT_TRANSACTION_FINISHED);
                }
            };

            /*
            * Formatea la action que llega del servidor, tomando el nombre de la accion y
            * dejandola en formato comun, por ej: driver/NewTrip => from NewTrip to NEW_TRIP
            */
            String action;
            try {
                // Takes the segment after the first slash; "a/b/c" yields "b". With no slash,
                // split returns one element, index 1 throws, and the catch converts the whole
                // string, so "PaymentStarted" becomes PAYMENT_STARTED.
                action = receivedAction.split("/")[1];
            } catch (Exception e) {
                String result = receivedAction.replaceAll("(.)(\\p{Upper})", "$1_$2").toUpperCase();
                return actionsAdapter.containsKey(result) ? actionsAdapter.get(result) : ACTIONS.UNKNOWN;
            }

            // Inserts an underscore before each uppercase letter that follows any character, then
            // uppercases: "InTransactionTrip" becomes "In_Transaction_Trip" and then
            // "IN_TRANSACTION_TRIP".
            String result = action.replaceAll("(.)(\\p{Upper})", "$1_$2").toUpperCase();
            return actionsAdapter.containsKey(result) ? actionsAdapter.get(result) : ACTIONS.UNKNOWN;
        }
    }
}
