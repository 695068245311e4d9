/*
 * Wraps an AlertDialog built on the current top activity, with a cancel button and up to two more
 * buttons. Each button just cancels the dialog.
 */
package com.altero.pugpig.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.altero.pugpig.app.Application;

public class AlertView implements DialogInterface.OnClickListener {
	
	private AlertDialog dialog;
	
	// Constructors
	public AlertView(String title, String message, Object delegate, String cancelButtonTitle, String ... otherButtonTitles) {
		// With no top activity the dialog stays null, and show() then does nothing.
		Activity activity = Application.topActivity();
		if (activity != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(title)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setCancelable(true)
				.setMessage(message)
				.setNegativeButton(cancelButtonTitle, this);
			// The first extra title becomes the positive button and the second the neutral one;
			// any further titles are ignored.
			if (otherButtonTitles != null && otherButtonTitles.length > 0) {
				builder.setPositiveButton(otherButtonTitles[0], this);
			}
			if (otherButtonTitles != null && otherButtonTitles.length > 1) {
				builder.setNeutralButton(otherButtonTitles[1], this);
			}
			dialog = builder.create();
		}
	}
	
	// Public methods
	public void show() {
		if (dialog != null) {
			dialog.show();
		}
	}
	
	// Implementation of the protocol OnClickListener
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
