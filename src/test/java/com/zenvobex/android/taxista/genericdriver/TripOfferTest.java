/*
 * Tests trip offers from start to finish. server.newTrip creates a trip from TRIP, the app shows
 * it in a TripDialog, and the test accepts it, presses back or lets it time out. Each test then
 * checks the messages the app sent and the screen it ends on. RawDriver logs in over HTTP and
 * holds a second driver socket, so a test can beat the app to a trip or leave a trip in progress
 * before the app logs in. The helpers offer, received and alert are inherited and take the test
 * itself.
 */
package com.zenvobex.android.taxista.genericdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.technorides.common.application.CommonSettings;
import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.taxista.genericdriver.activity.LoginActivity;
import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;
import com.zenvobex.android.taxista.genericdriver.activity.TripActivity;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.TripDialog;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;

/**
 * Trip offers, assignment and recovery, and payment messages.
 */
public class TripOfferTest extends AppTest {
	/**
	 * Written with unquoted keys and single quotes. The first test expects its street and
	 * streetNumber joined by a space in the preview, and isCC:true to show the corporate mark.
	 */
	static final String TRIP = "{comments:'Timbre 2',placeFrom:{street:'Av. Corrientes',streetNumber:'1234',floor:'3',"
			+ "appartment:'B',lat:-34.6037,lng:-58.3816},placeTo:{street:'Thames',streetNumber:'1600',lat:-34.587,lng:-58.429},"
			+ "user:{firstName:'Lucia',lastName:'Gomez',phone:'1155500048',isCC:true},options:{luggage:true,pet:true}}";

	/** A socket of the driver's own, as another phone would hold, logged in over HTTP. */
	static class RawDriver extends WebSocketClient {
		/**
		 * Fed from the socket's thread by onMessage; accept polls it from the test thread with a
		 * timeout.
		 */
		final LinkedBlockingQueue<JsonObject> inbox = new LinkedBlockingQueue<>();

		RawDriver(String email, String password) throws Exception {
			// Gets a token over HTTP before the socket connects. The test fails if the socket has
			// not opened within 5 seconds.
			super(URI.create(CommonSettings.API.HOST_SOCKET + "/driver?serial_number=raw&token=" + token(email, password)));
			assertTrue(connectBlocking(5, TimeUnit.SECONDS));
		}

		static String token(String email, String password) throws Exception {
			// The login JSON is built by joining strings, URL-encoded into the json query
			// parameter, and sent as a GET.
			String json = "{\"email\":\"" + email + "\",\"password\":\"" + password + "\",\"rtaxi\":\"" + COMPANY + "\"}";
			try (InputStream in = new URL(CommonSettings.API.HOST + "usersTaxistaApi/login/?json="
					+ URLEncoder.encode(json, "UTF-8")).openStream()) {
				// Reads the whole reply as UTF-8 and returns its token field. A missing token or a
				// reply that is not JSON throws, which fails the test.
				return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject()
						.get("token").getAsString();
			}
		}

		JsonObject accept(long opid) throws Exception {
			// Sends AcceptTrip, then drops replies until one whose action is driver/AcceptTrip.
			send("{\"action\":\"driver/AcceptTrip\",\"opid\":" + opid + "}");
			JsonObject m;
			// Each poll waits up to 5 s, so if nothing new arrives for 5 s, m is null and the
			// caller fails when it reads a field. A message without an action field throws here.
			while ((m = inbox.poll(5, TimeUnit.SECONDS)) != null && !"driver/AcceptTrip".equals(m.get("action").getAsString())) {
			}
			return m;
		}

		@Override public void onOpen(ServerHandshake h) { }
		/**
		 * Every message must be a JSON object; any other message throws on the socket's thread.
		 */
		@Override public void onMessage(String message) { inbox.add(JsonParser.parseString(message).getAsJsonObject()); }
		@Override public void onClose(int code, String reason, boolean remote) { }
		@Override public void onError(Exception e) { }
	}

	@Test
	public void offerShowsAllowedPreviewsCountsDownAndAcceptOpensTheTrip() throws Exception {
		loginAs(ANA, ANA_PASSWORD);
		long id = server.newTrip(TRIP);
		TripDialog d = offer(this);
		assertEquals("Av. Corrientes 1234", d.addressFromPreview.getText().toString());
		assertEquals("Thames 1600", d.addressToPreview.getText().toString());
		assertEquals("Lucia Gomez", d.userNamePreview.getText().toString());
		assertEquals("1155500048", d.userPhonePreview.getText().toString());
		assertEquals("Timbre 2", d.commentsPreview.getText().toString());
		assertEquals(View.VISIBLE, d.corporatePreview.getVisibility());
		// The countdown starts at 20; the timeout test idles 21 s so that it runs out.
		assertEquals("20", d.countDown.getText().toString());
		// The dialog window must be laid out wider than 240 px, as the assertion message says.
		assertTrue("offer readable", d.getWindow().getDecorView().getWidth() > 240);

		d.accept.performClick();
		// The app's AcceptTrip message must carry the new trip's opid.
		assertEquals(id, received(this, "driver/AcceptTrip").get("opid").getAsLong());
		assertTrue(waitFor(TripActivity.class));
		// TripActivity gets the trip through its intent extras, read back here with
		// DriverTrip.fromBundle.
		DriverTrip trip = DriverTrip.fromBundle(host.top().getIntent().getExtras());
		assertEquals(id, trip.id);
		assertEquals("Av. Corrientes 1234", trip.getFullAddressFrom());
	}

	@Test
	public void offerWithoutPreviewsIsRejectedByBackAndByTimeout() throws Exception {
		loginAs(BRUNO, BRUNO_PASSWORD);
		server.newTrip(TRIP);
		TripDialog d = offer(this);
		// Comparing against VISIBLE lets each preview row be either GONE or INVISIBLE for this
		// account.
		for (View row : new View[] {d.addressFromPreviewLayout, d.addressToPreviewLayout, d.userNamePreviewLayout,
				d.userPhonePreviewLayout, d.commentsPreviewLayout}) {
			assertFalse(row.getVisibility() == View.VISIBLE);
		}
		d.onBackPressed();
		host.run(200);
		assertFalse(d.isShowing());
		// MainActivity.displayingTrip is a static flag; it must be cleared by back here, and by
		// the timeout below, before another offer can show.
		assertFalse(MainActivity.displayingTrip);

		server.newTrip(TRIP);
		d = offer(this);
		assertTrue(MainActivity.displayingTrip);
		// Moves the main looper's clock 21 s, one second past the 20 s countdown, so the timeout
		// fires without waiting in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		host.run(200);
		assertFalse(d.isShowing());
		assertFalse(MainActivity.displayingTrip);
		// Neither rejection sent an AcceptTrip.
		assertNull(server.awaitMessage("driver/AcceptTrip", 0));
		assertTrue(host.top() instanceof MainActivity);
	}

	@Test
	public void acceptingATripAnotherDriverGotTellsSo() throws Exception {
		loginAs(ANA, ANA_PASSWORD);
		RawDriver bruno = new RawDriver(BRUNO, BRUNO_PASSWORD);
		long id = server.newTrip(TRIP);
		TripDialog d = offer(this);
		// The raw socket wins the trip first; the server's reply names driver "102" before the
		// app's dialog is clicked.
		assertEquals("102", bruno.accept(id).get("driver").getAsString());
		d.accept.performClick();
		// The app's late accept ends in this alert, and the app stays on MainActivity.
		alert(this, host.app.getString(R.string.socket_driver_another_driver_assigned));
		host.run(300);
		assertTrue(host.top() instanceof MainActivity);
		// Closed so that the second driver's socket does not outlast the test.
		bruno.closeBlocking();
	}

	@Test
	public void aTripInProgressIsReopenedWhenTheSocketOpens() throws Exception {
		// Accepts the trip on a raw socket of the same account and closes it, so the trip is in
		// progress before the app logs in.
		RawDriver ana = new RawDriver(ANA, ANA_PASSWORD);
		long id = server.newTrip(TRIP);
		assertEquals("101", ana.accept(id).get("driver").getAsString());
		ana.closeBlocking();
		// The login form is filled and submitted by hand; the app then sends getOperation and
		// reopens the trip in progress.
		LoginActivity login = host.launch(LoginActivity.class);
		login.email.setText(ANA);
		login.password.setText(ANA_PASSWORD);
		login.company.setText(COMPANY);
		login.findViewById(R.id.login).performClick();
		received(this, "getOperation");
		assertTrue(waitFor(TripActivity.class));
		assertEquals(id, DriverTrip.fromBundle(host.top().getIntent().getExtras()).id);
	}

	@Test
	public void paymentMessagesAreAcknowledgedAndTold() throws Exception {
		loginAs(ANA, ANA_PASSWORD);
		server.sendToDriver("101", "{action:'PaymentStarted',opid:'48',token:'pay-1',method:'VISA'}");
		// The acknowledgement repeats the token and opid it received, with opid still a string.
		JsonObject ack = received(this, "PaymentStarted");
		assertEquals("pay-1", ack.get("token").getAsString());
		assertEquals("48", ack.get("opid").getAsString());
		// The alert shows the payment method that was sent.
		alert(this, "VISA");
		server.sendToDriver("101", "{action:'CreditTransactionFinished',opid:'48',message:'approved'}");
		alert(this, "approved");
	}
}
