package com.zenvobex.android.taxista.genericdriver;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zenvobex.android.taxista.genericdriver.activity.LoginActivity;
import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import taxiserver.TaxiServer;

/**
 * Each test runs the app in its host against a fresh server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	public static final String ANA = "ana@example.com", ANA_PASSWORD = "ana123";
	public static final String BRUNO = "bruno@example.com", BRUNO_PASSWORD = "bruno123";
	public static final String COMPANY = "demotaxi";

	protected TaxiServer server;
	protected AppHost host;

	@Before
	public void startServer() throws Exception {
		server = new TaxiServer();
		server.start();
		host = new AppHost();
	}

	@After
	public void stopServer() throws Exception {
		AppHost.reset();
		server.stop();
	}

	/**
	 * Logs in through the login screen and waits for the main screen's socket.
	 */
	protected MainActivity loginAs(String email, String password) throws Exception {
		LoginActivity login = host.launch(LoginActivity.class);
		login.email.setText(email);
		login.password.setText(password);
		login.company.setText(COMPANY);
		login.findViewById(R.id.login).performClick();
		assertTrue("main screen", host.runUntil(() -> host.top() instanceof MainActivity, 10000));
		assertTrue("socket", host.runUntil(DriverMessageHandler.mConnection::isConnected, 10000));
		return (MainActivity) host.top();
	}

	protected boolean waitFor(Class<? extends Activity> screen) throws Exception {
		return host.runUntil(() -> screen.isInstance(host.top()), 10000);
	}
}
