/*
 * Routes Activity's managed-dialog calls (showDialog with a Bundle, dismissDialog and
 * removeDialog) to the framework's real code. That code builds each dialog through
 * onCreateDialog(int, Bundle) and keeps it per id.
 */
package com.talnoria.android;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Robolectric's Activity shadow calls only onCreateDialog(int) from showDialog; the app's screens build their
 * dialogs in onCreateDialog(int, Bundle), as Android calls it. This shadow lets Android's own managed dialogs run.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {
	@RealObject private Activity activity;

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(Real.class, activity).showDialog(id, args);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(Real.class, activity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(Real.class, activity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface Real {
		@Direct boolean showDialog(int id, Bundle args);
		@Direct void dismissDialog(int id);
		@Direct void removeDialog(int id);
	}
}
