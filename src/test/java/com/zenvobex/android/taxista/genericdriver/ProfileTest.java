/*
 * Checks the profile screen against the server fixture. A photo is first uploaded straight over
 * HTTP so the screen has one to load; the screen then shows the account, rotates the photo and
 * saves names and photo. The test reads back which requests arrived, in order, and what the stored
 * account holds. paths and account parse a fresh server.dump() on every call, so they see
 * everything sent so far.
 */
package com.zenvobex.android.taxista.genericdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.technorides.common.application.CommonSettings;
import com.zenvobex.android.taxista.genericdriver.activity.LoginActivity;
import com.zenvobex.android.taxista.genericdriver.activity.SettingsActivity;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

/**
 * The profile screen.
 */
public class ProfileTest extends AppTest {

	/** The HTTP paths the server was asked for, in order. */
	private List<String> paths() {
		// One path per recorded request, kept in arrival order so the save order can be compared.
		List<String> out = new ArrayList<>();
		for (JsonElement r : JsonParser.parseString(server.dump()).getAsJsonObject().getAsJsonArray("requests")) {
			out.add(r.getAsJsonObject().get("path").getAsString());
		}
		return out;
	}

	/**
	 * Returns the driver object from the dump whose id matches, or null when none does; callers
	 * chain get on it.
	 */
	private JsonObject account(String id) {
		JsonArray drivers = JsonParser.parseString(server.dump()).getAsJsonObject().getAsJsonArray("drivers");
		for (JsonElement d : drivers) {
			if (id.equals(d.getAsJsonObject().get("id").getAsString())) {
				return d.getAsJsonObject();
			}
		}
		return null;
	}

	@Test
	public void profileShowsTheAccountAndSavesNamesThenTheRotatedPhoto() throws Exception {
		loginAs(ANA, ANA_PASSWORD);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A blank 40x30 bitmap compressed to JPEG at quality 90 gives real image bytes to upload.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// The upload bypasses the app and posts a form with token and image fields, the image
		// base64-encoded and then URL-encoded.
		HttpURLConnection post = (HttpURLConnection) new URL(CommonSettings.API.HOST + "taxiApi/uploadPhoto/").openConnection();
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			// A token comes from a separate login, so the upload acts as the same account.
			out.write(("token=" + TripOfferTest.RawDriver.token(ANA, ANA_PASSWORD) + "&image="
					+ URLEncoder.encode(Base64.getEncoder().encodeToString(jpeg.toByteArray()), "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		// getResponseCode sends the request; 200 means the server took the photo.
		assertEquals(200, post.getResponseCode());

		SettingsActivity profile = host.launch(SettingsActivity.class);
		// The rotate button shows only once the photo has loaded, so it serves as the signal that
		// loading ended.
		assertTrue("photo", host.runUntil(() -> profile.rotate.getVisibility() == View.VISIBLE, 8000));
		assertEquals(ANA, profile.mEmail.getText().toString());
		assertEquals("Ana", profile.mFirstName.getText().toString());
		assertEquals("Perez", profile.mLastName.getText().toString());
		assertEquals("1155500101", profile.mPhone.getText().toString());
		assertTrue(profile.version.getText().toString().startsWith("Driver Version:"));
		// Exactly one logo request: the photo is fetched once per screen.
		assertEquals(1, paths().stream().filter(p -> p.equals("/taxiApi/displayDriverLogoByEmail")).count());

		Drawable before = profile.profilePic.getDrawable();
		profile.rotate.performClick();
		// Rotation sets a new drawable rather than changing the old one in place.
		assertNotSame(before, profile.profilePic.getDrawable());
		profile.mFirstName.setText("Anita");
		profile.mLastName.setText("Paz");
		profile.findViewById(R.id.save).performClick();
		// The screen closes itself only after a save that succeeds.
		assertTrue("closed", host.runUntil(() -> host.top() != profile, 8000));
		assertEquals("Anita", account("101").get("firstName").getAsString());
		assertEquals("Paz", account("101").get("lastName").getAsString());
		List<String> saved = paths();
		saved.removeIf(p -> !p.equals("/usersTaxistaApi/editSettings") && !p.equals("/taxiApi/uploadPhoto"));
		// The direct upload comes first, then the saved names, then the rotated photo, so the
		// names go out before the photo.
		assertEquals(List.of("/taxiApi/uploadPhoto", "/usersTaxistaApi/editSettings", "/taxiApi/uploadPhoto"), saved);

		// saved again with no new photo: the earlier one is not sent again
		SettingsActivity again = host.launch(SettingsActivity.class);
		again.findViewById(R.id.save).performClick();
		assertTrue("closed", host.runUntil(() -> host.top() != again, 8000));
		// The count stays at 2: a save with no new photo sends the names alone.
		assertEquals(2, paths().stream().filter(p -> p.equals("/taxiApi/uploadPhoto")).count());
	}

	@Test
	public void aFailedSaveShowsAMessageAndLogoutConfirmsAndEndsTheSession() throws Exception {
		loginAs(BRUNO, BRUNO_PASSWORD);
		SettingsActivity profile = host.launch(SettingsActivity.class);
		host.run(500);
		// With the server down the save request fails.
		server.stop();
		profile.findViewById(R.id.save).performClick();
		// The failure shows the photo error; confirming it must leave the profile open and not
		// finishing.
		alert(this, host.app.getString(R.string.settings_add_photo_error)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.run(200);
		assertTrue(host.top() == profile && !profile.isFinishing());
		// Restarted so logout can reach the server.
		server.start();

		shadowOf(profile).clickMenuItem(R.id.action_logout);
		AlertDialog confirm = alert(this, host.app.getString(R.string.driver_logout_message));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(LoginActivity.class));
		assertTrue(paths().contains("/usersTaxistaApi/logout"));
		// tokens maps each token to a driver id; no value of 102 means logout removed every token
		// of BRUNO's account.
		assertTrue(JsonParser.parseString(server.dump()).getAsJsonObject().getAsJsonObject("tokens").entrySet().stream()
				.noneMatch(e -> e.getValue().getAsString().equals("102")));
	}
}
