/*
 * Replaces Robolectric's shadowed showDialog, dismissDialog and removeDialog with calls straight
 * into the real Activity methods, so the activity's own dialog creation and preparation callbacks
 * run in the framework's order.
 */
package com.zenvobex.android.taxista.genericdriver;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Managed dialogs as Android runs them: Robolectric's ShadowActivity prepares a dialog before its
 * onCreate and only when creating it, where Android creates it (onCreate), then prepares it on
 * every show. Named in robolectric.properties for every test.
 */
@Implements(Activity.class)
public class AndroidManagedDialogs extends ShadowActivity {
	/**
	 * The activity this shadow is attached to, which Robolectric injects.
	 */
	@org.robolectric.annotation.RealObject
	private Activity real;

	@ForType(Activity.class)
	interface Framework {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		return reflector(Framework.class, real).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void showDialog(int id) {
		// The one-argument form goes through the two-argument framework method with a null Bundle.
		reflector(Framework.class, real).showDialog(id, null);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		reflector(Framework.class, real).dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		reflector(Framework.class, real).removeDialog(id);
	}
}
