/*
 * Tests DriverServiceImpl against the TaxiServer that AppTest starts fresh for each test. Each
 * test logs in as Ana first, then covers history paging, token renewal after a server-side logout,
 * logout followed by an automatic re-login, password change and mail sending. Results are read
 * from the server's JSON dump, whose tokens object lists the valid tokens and whose requests and
 * mails arrays record what the app sent.
 */
package com.zenvobex.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ivory.Exceptions.ResponseStatusException;
import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.taxista.genericdriver.AppTest;

import org.junit.Before;
import org.junit.Test;

/**
 * The service calls that have no screen, against the server stand-in.
 */
public class DriverServiceImplTest extends AppTest {
	private DriverServiceImpl svc;

	@Before
	public void login() {
		// The service is a singleton built on the test application, and the login leaves a session
		// with a token for every test.
		svc = DriverServiceImpl.getInstance(host.app);
		svc.login(new Credentials(ANA, ANA_PASSWORD, COMPANY), null);
	}

	private JsonObject dump() {
		return JsonParser.parseString(server.dump()).getAsJsonObject();
	}

	private boolean known(String token) {
		// A token counts as valid at the server while it is a key of the dump's tokens object.
		return dump().getAsJsonObject("tokens").has(token);
	}

	@Test
	public void historyIsPagedAndAnUnknownTokenIsRenewed() throws Exception {
		// The assertions expect ten rows on page "0" and two on page "1" of Ana's history.
		assertEquals(10, svc.getOperationHistory("0", null).getJSONArray("rows").length());
		String token = svc.session().token;
		// Logged out at the server behind the app's back: the server answers status 1.
		svc.wrm.logout(token);
		assertEquals(2, svc.getOperationHistory("1", null).getJSONArray("rows").length());
		// The second page still arrives because the service logged in again and replaced the dead
		// token.
		assertFalse(token.equals(svc.session().token));
		assertTrue(known(svc.session().token));
	}

	@Test
	public void logoutThenNextCallLogsInAgainFromStoredCredentials() throws Exception {
		String token = svc.session().token;
		svc.logout(null);
		assertFalse("token stops working", known(token));
		assertNull(svc.session());
		// With no session left, the call succeeds only if the service logs in again from the
		// credentials it kept.
		assertEquals(10, svc.getOperationHistory("0", null).getJSONArray("rows").length());
		assertTrue(known(svc.session().token));
	}

	@Test
	public void changePasswordAndSendMail() throws Exception {
		String token = svc.session().token;
		// A wrong current password is put into the stored credentials, and the server refuses the
		// change with status 104.
		svc.getCredentials().password = "not-mine";
		try {
			svc.changePassword("n3w", null);
			fail("wrong current password accepted");
		} catch (ResponseStatusException e) {
			assertEquals(104, e.status);
		}
		svc.getCredentials().password = ANA_PASSWORD;
		// With the right password restored, the change returns a new session whose token replaces
		// the old one, both in the service and at the server.
		String newToken = svc.changePassword("n3w", null).token;
		assertEquals(newToken, svc.session().token);
		assertTrue(known(newToken));
		assertFalse(known(token));
		assertTrue(dump().toString().contains("\"password\":\"n3w\""));
		// Every changePassword request must be a POST, so the password travels in the body.
		for (JsonElement r : dump().getAsJsonArray("requests")) {
			if (r.getAsJsonObject().get("path").getAsString().equals("/usersTaxistaApi/changePassword")) {
				assertEquals("passwords stay out of the URL", "POST", r.getAsJsonObject().get("method").getAsString());
			}
		}
		// the session ends at the server: renewing it logs in with the new password
		svc.wrm.logout(newToken);
		assertEquals(10, svc.getOperationHistory("0", null).getJSONArray("rows").length());
		assertTrue(known(svc.session().token));

		svc.sendMail(ANA, "office@example.com", "Lost item", "An umbrella in the back seat", null);
		// The first mail is this one, since each test gets a new server.
		JsonObject mail = dump().getAsJsonArray("mails").get(0).getAsJsonObject();
		assertEquals("Lost item", mail.get("subject").getAsString());
		assertEquals("An umbrella in the back seat", mail.get("message").getAsString());
	}
}
