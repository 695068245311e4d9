/*
 * Shows a themed form whose input fields are built from the configured "Fields" specs, each
 * written as type:key:placeholder, and sends the entered values to the push provider when it
 * supports user data. viewDidLoad reads config and theme, fills the header, copy and help texts,
 * and adds each supported field followed by its error label into one container. Validation and
 * value collection both walk that container two children at a time and use each field's tag to
 * find its spec. A successful save or a skip is reported to the analytics manager before the form
 * is dismissed, while a failed save shows an alert.
 */
package com.altero.pugpig.ui.userdetailscapture;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.pushnotification.KGPushProvider;
import com.altero.pugpig.net.userdata.PPUserData;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.RunnableWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserDetailsViewController extends AppCompatViewController {

	/**
	 * True only when the config has "Allow Skip" set to true; it controls the skip button and the
	 * extra choice in the error alert.
	 */
	private boolean canSkip;
	/**
	 * Specs written as type:key:placeholder; each field view's tag is an index into this list.
	 */
	private ArrayList<String> fieldSpecs = new ArrayList<>();

	public UserDetailsViewController()
	{
		super(R.layout.userdetails);
	}

	@Override
	public void init()
	{

	}

	@Override
	public void viewDidLoad()
	{
		PPTheme theme = PPTheme.currentTheme();
		int bgColor = theme.colorForKey("UserDetails.BackgroundColor");
		findViewById(R.id.container).setBackgroundColor(bgColor);

		Dictionary userDetails = PPConfig.sharedConfig().userDetails();

		// A missing "Fields" entry gives an empty form instead of a null list.
		fieldSpecs = (ArrayList<String>) userDetails.objectForKey("Fields");
		if (fieldSpecs == null)
		{
			fieldSpecs = new ArrayList<>();
		}
		Object allowSkip = userDetails.objectForKey("Allow Skip");
		// The presence check comes first, so a missing key means no skip.
		canSkip = allowSkip != null && userDetails.boolForKey("Allow Skip");


		// Top area

        int colour = theme.colorForKey("UserDetails.Header.BackgroundColor");
        view().findViewById(R.id.userdetails_title_container).setBackgroundColor(colour);

		TextView titleView = (TextView) view().findViewById(R.id.userdetails_title);

		// An app drawable named userdetailslogo, when present, replaces the text title with an
		// image whose content description is the heading text.
		int resID = getResources().getIdentifier("userdetailslogo", "drawable", getPackageName());

		if (resID != 0) {
			titleView.setVisibility(View.GONE);
			ImageView titleImage = (ImageView) view().findViewById(R.id.userdetails_title_image);
			titleImage.setImageResource(resID);
			titleImage.setVisibility(View.VISIBLE);
			titleImage.setContentDescription(PPStringUtils.get(R.string.pugpig_heading_userdetails));

		} else {
			theme.styleTextViewWithName(titleView, "UserDetails.Header", 16.0f, colour);
			PPStringUtils.setTextView(R.string.pugpig_heading_userdetails, titleView);
		}

		TextView copyView = (TextView) view().findViewById(R.id.userdetails_copy);
		PPStringUtils.setTextView(R.string.pugpig_copy_userdetails, copyView);
        // An empty string resource hides the copy text instead of leaving a blank styled label;
        // the two help texts below follow the same rule.
        if (copyView.getText().length() == 0) {
            copyView.setVisibility(View.GONE);
        }
        else {
            theme.styleTextViewWithName(copyView, "UserDetails.Copy");
        }


		TextView helpTitleView = (TextView) view().findViewById(R.id.userdetails_help_title);
        PPStringUtils.setTextView(R.string.pugpig_heading_userdetailshelp, helpTitleView);
        if (helpTitleView.getText().length() == 0) {
            helpTitleView.setVisibility(View.GONE);
        }
        else {
            theme.styleTextViewWithName(helpTitleView, "UserDetails.HelpTitle", 16.0f, bgColor);
        }

        TextView helpCopyView = (TextView) view().findViewById(R.id.userdetails_help_copy);
        PPStringUtils.setTextView(R.string.pugpig_copy_userdetailshelp, helpCopyView);
        if (helpCopyView.getText().length() == 0) {
            helpCopyView.setVisibility(View.GONE);
        }
        else {
            theme.styleTextViewWithName(helpCopyView, "UserDetails.Help");
        }


		// Buttons

		final Button submitButton = (Button) view().findViewById(R.id.userdetails_submitbutton);
        PPStringUtils.setTextView(R.string.pugpig_button_userdetailssubmit, submitButton);
        PPTheme.currentTheme().styleButtonWithName(submitButton, "UserDetails.SubmitButton", bgColor);

		Button skipButton = (Button) view().findViewById(R.id.userdetails_skipbutton);
        PPStringUtils.setTextView(R.string.pugpig_button_userdetailsskip, skipButton);
        PPTheme.currentTheme().styleButtonWithName(skipButton, "UserDetails.SkipButton", bgColor);

		skipButton.setVisibility(canSkip ? View.VISIBLE : View.GONE);


		// User fields

		View container = view().findViewById(R.id.userdetails_fields);
		((View)container.getParent()).setBackgroundColor(theme.colorForKey("UserDetails.Fields.BackgroundColor"));

        buildUserDetailsFields((LinearLayout) container);

        prepopulateUserDetailFields();


		// Events

		submitButton.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick(View view) {
				submitUserDetails();
			}
		});

		skipButton.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick(View view) {
				skipUserDetails();
			}
		});
	}

	// Helpers

	private void buildUserDetailsFields(LinearLayout container)
	{
		int spacing = (int) PPTheme.currentTheme().scaleToDisplayDensity(8);
		// Unsupported or malformed specs add nothing, so child indexes drift from spec indexes.
		// For example, specs email, checkbox, password give the children email (tag 0), error,
		// password (tag 2), error.
		for (int i = 0; i < fieldSpecs.size(); i++) {
			String fieldSpec = fieldSpecs.get(i);
			View inputView = fieldFromFieldSpec(fieldSpec);
			if (inputView != null) {
				// The tag links the view back to its spec, because a child's position alone does
				// not give the spec index.
				inputView.setTag(Integer.valueOf(i));
				inputView.setLayoutParams ( new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                container.addView(inputView);

                TextView errorView = PPTheme.currentTheme().labelWithName("UserDetails.Fields", 12.0f, PPTheme.currentTheme().colorForKey("UserDetails.Fields.BackgroundColor"));

                errorView.setTextColor(PPTheme.currentTheme().colorForKey("UserDetails.Fields.TextErrorColor"));
                errorView.setLines(1);
                // INVISIBLE keeps the one-line space reserved, so showing an error later does not
                // move the fields below.
                errorView.setVisibility(View.INVISIBLE);

                errorView.setPadding(0, 0, 0, spacing);

                // Must come directly after its field, because validateUserDetails reads it at
                // index i+1.
                container.addView(errorView);

			}
		}
	}

	private void prepopulateUserDetailFields () {
	}

	private View fieldFromFieldSpec(String fieldSpec)
	{
		// Exactly three parts are needed, so a placeholder containing a colon makes the spec be
		// skipped. For example, "Email:email:Your email" gives type "email" and placeholder "Your
		// email", and the middle part is the key used when saving.
		String[] specComps = fieldSpec.split(":");

		if (specComps.length == 3) {
			// Lower-casing makes the type match regardless of case, so "Email" and "EMAIL" both
			// become an email field.
			String figType = specComps[0].toLowerCase(Locale.getDefault());
			String figPlaceholder = specComps[2];

			View fig = null;
			if (Arrays.asList("text", "email", "password", "number", "phone").contains(figType)) {

			    EditText fieldView = new EditText(getContext());

                PPTheme.styleEditText(fieldView, "UserDetails.Fields.", 0, 12.0f, -1);

                fieldView.setSingleLine();
				fieldView.setHint(figPlaceholder);

                switch (figType) {
					case "text":
                        // Default
                        break;
					case "email":
						fieldView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        break;
					case "password":
						fieldView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        break;
					case "number":
						fieldView.setInputType(InputType.TYPE_CLASS_NUMBER);
                        break;
					case "phone":
						fieldView.setInputType(InputType.TYPE_CLASS_PHONE);
                        break;
				}
				fig = fieldView;

			} else if (figType.equals("checkbox")) {

				// Ignore this for the moment

			}
			// A checkbox or any unknown type returns null, so buildUserDetailsFields adds no view
			// for it.
			return fig;
		}
		return null;
	}

	private PPUserData getUserDetailsDataProvider()
	{
		KGPushProvider dataProvider = ((AppDelegate)Application.delegate()).pushProvider;

		// Null when the push provider is absent or does not implement PPUserData;
		// submitUserDetails then does nothing and the form stays open.
		if (dataProvider != null && dataProvider instanceof PPUserData)
			return (PPUserData)dataProvider;

		return null;
	}

	private void submitUserDetails()
	{
		// Invalid input leaves the form open with its error labels showing.
		if (validateUserDetails())
		{
			Dictionary userDetails = dictionaryFromUserDetails();

			final PPUserData dataProvider = getUserDetailsDataProvider();
			if (dataProvider != null)
			{
				dataProvider.saveUserData(userDetails, new RunnableWith<Exception>() {
					public void run(Exception error)
					{
						if (error != null) {
							// The form stays open behind the alert, keeping its entries.
							showUserDetailsError(error);
						} else {
							// The capture is reported before the form is dismissed.
							KGAnalyticsManager.sharedInstance().trackUserDataCapture();
							dismissViewController();
						}
					}
				});
			}
		}
	}

	private void skipUserDetails()
	{
		// Reports a skip rather than a failure, so the two outcomes reach analytics as separate
		// events.
		KGAnalyticsManager.sharedInstance().trackUserDataCaptureSkipped();
		dismissViewController();
	}

	private void showUserDetailsError(final Exception error)
	{
        AlertDialog.Builder userDetailsErrorAlert = new AlertDialog.Builder(getContext());

        userDetailsErrorAlert.setTitle(PPStringUtils.get(R.string.pugpig_title_userdetails_failed));
        userDetailsErrorAlert.setMessage(PPStringUtils.get(R.string.pugpig_error_userdetails_failed));

        // Retry only closes the alert, leaving the form and its entries ready for another submit.
        userDetailsErrorAlert.setPositiveButton(PPStringUtils.get(R.string.pugpig_button_userdetailsretry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing. onClick auto-dismisses
            }
        });

        // The alert offers a way out only when the form has no skip button of its own. That choice
        // reports the save failure rather than a skip, then dismisses.
        if (!canSkip) {
            userDetailsErrorAlert.setNegativeButton(PPStringUtils.get(R.string.pugpig_button_userdetailsskip), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    KGAnalyticsManager.sharedInstance().trackUserDataCaptureFailedWithError(error);
                    dismissViewController();
                }
            });
        }

        userDetailsErrorAlert.show();
	}

	private boolean validateUserDetails()
	{
		Pattern emailRegex = Pattern.compile("^[A-Za-z0-9._%+-]+@([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])(\\.([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9]))+$");

		boolean allValid = true;

		// Without a view nothing is checked and the result is true.
		if (view() != null)
		{
			ViewGroup container = (ViewGroup) view().findViewById(R.id.userdetails_fields);
			if (container != null) {

				// Steps by two because each field is followed by its error label.
				for (int i = 0; i < container.getChildCount(); i += 2) {
					View fieldView = container.getChildAt(i);
					String fieldSpec = fieldSpecs.get((Integer) fieldView.getTag());
					String[] specComps = fieldSpec.split(":");

					String error = null;

					if (specComps.length == 3) {
						String figType = specComps[0].toLowerCase(Locale.getDefault());

						// Only email and password fields are checked; every other type passes.
						if (figType.equals("email")) {
                            EditText emailField = (EditText) fieldView;

                            Matcher emailMatcher = emailRegex.matcher(emailField.getText());

                            if (!emailMatcher.matches()) {
								error = PPStringUtils.get(R.string.pugpig_error_userdetails_bad_email);
							}
						} else if (figType.equals("password")) {

                            EditText passwordField = (EditText) fieldView;

                            // A password only has to be non-empty; no length or content rule
                            // applies.
                            if (passwordField.getText().length() == 0) {
								error = PPStringUtils.get(R.string.pugpig_error_userdetails_bad_password);
							}
                        }
					}

                    TextView errorView = (TextView) container.getChildAt(i+1);

                    errorView.setText(error != null ? error : "");
                    errorView.setVisibility(error != null ? View.VISIBLE : View.INVISIBLE);

                    // Uses &= instead of returning early, so every field's error label is
                    // refreshed in one pass.
                    allValid &= error == null;
                }
			}
		}

		return allValid;
	}

	private Dictionary dictionaryFromUserDetails()
	{
		Dictionary userDetails = new Dictionary();
		if (view() != null)
		{
			ViewGroup container = (ViewGroup) view().findViewById(R.id.userdetails_fields);
			if (container != null) {
				// Walks the same field and error-label pairs as validateUserDetails, reading only
				// the field views.
				for (int i = 0; i < container.getChildCount(); i += 2) {
					View fieldView = container.getChildAt(i);
					String fieldSpec = fieldSpecs.get((Integer) fieldView.getTag());
					String[] specComps = fieldSpec.split(":");
					if (specComps.length == 3) {
						String figType = specComps[0].toLowerCase(Locale.getDefault());
						// The middle part of the spec becomes the dictionary key for the field's
						// value.
						String fieldKey = specComps[1];

						if (Arrays.asList("text", "email", "password", "number", "phone").contains(figType)) {
							// Values are stored as raw text, empty strings included.
							String value = ((EditText) fieldView).getText().toString();
							userDetails.setObject(value, fieldKey);
						}
					}
				}
			}
		}
		return userDetails;
	}


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any touch on the screen hides the keyboard before normal dispatch continues.
        PPWindowUtils.hideKeyboard(this);
        return super.dispatchTouchEvent(event);
    }
}
