// Stand-in for Autobahn|Android's WebSocketConnection: a client on org.java_websocket whose callbacks are posted to the main looper.
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;

public class WebSocketConnection {
	private static final String TAG = "WebSocketConnection";

	private volatile WebSocketClient client;

	/**
	 * Opens a new client for every call; a client still connecting from an earlier call is dropped
	 * without callbacks. A failed connect ends in onClose with the client library's code.
	 */
	public void connect(String uri, final WebSocketConnectionHandler handler, WebSocketOptions options) {
		URI target;
		try {
			target = new URI(uri);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
		final Handler main = new Handler(Looper.getMainLooper());
		WebSocketClient old = client;
		client = new WebSocketClient(target) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				post(this, new Runnable() {
					public void run() {
						handler.onOpen();
					}
				});
			}

			@Override
			public void onMessage(final String message) {
				post(this, new Runnable() {
					public void run() {
						handler.onTextMessage(message);
					}
				});
			}

			@Override
			public void onClose(final int code, final String reason, boolean remote) {
				post(this, new Runnable() {
					public void run() {
						handler.onClose(code, reason);
					}
				});
			}

			@Override
			public void onError(Exception ex) {
				Log.w(TAG, "socket error", ex);
			}

			private void post(WebSocketClient from, Runnable r) {
				if (WebSocketConnection.this.client == from) {
					main.post(r);
				}
			}
		};
		if (old != null) {
			old.close();
		}
		client.setTcpNoDelay(options == null || options.getTcpNoDelay());
		client.connect();
	}

	public boolean isConnected() {
		WebSocketClient c = client;
		return c != null && c.isOpen();
	}

	/** Dropped when the socket is not open. */
	public void sendTextMessage(String payload) {
		WebSocketClient c = client;
		if (c != null && c.isOpen()) {
			c.send(payload);
		}
	}

	/** Closes normally (1000); the handler gets onClose. */
	public void disconnect() {
		WebSocketClient c = client;
		if (c != null) {
			c.close();
		}
	}
}
