// Stand-in for Autobahn|Android's WebSocketConnectionHandler: overridable socket callbacks, empty by default.
package de.tavendo.autobahn;

public class WebSocketConnectionHandler {
	public void onOpen() {
	}

	/** code is the close code of the WebSocket (e.g. 1000, or the server's 3000/3001), or the client library's code when the connect failed. */
	public void onClose(int code, String reason) {
	}

	public void onTextMessage(String payload) {
	}
}
