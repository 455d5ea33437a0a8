// Stand-in for Autobahn|Android's WebSocketOptions: the two socket options the app sets.
package de.tavendo.autobahn;

public class WebSocketOptions {
	private boolean validateIncomingUtf8 = true;
	private boolean tcpNoDelay = true;

	/** Kept for the caller; incoming text is always checked as UTF-8 by the underlying client. */
	public void setValidateIncomingUtf8(boolean validate) {
		validateIncomingUtf8 = validate;
	}

	public void setTcpNoDelay(boolean enabled) {
		tcpNoDelay = enabled;
	}

	public boolean getTcpNoDelay() {
		return tcpNoDelay;
	}
}
