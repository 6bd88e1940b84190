/*
 * Builds an AlertDialog builder, using the Holo Light theme on Honeycomb and later and the default
 * constructor on older releases.
 */
package com.velteno.micromachines.android.gplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;

public class AlertDialogBuilderCompat {

	public static AlertDialog.Builder createBuilder(Activity activity) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			return new AlertDialog.Builder(activity);
		} else {
			return new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
		}
	}
}
