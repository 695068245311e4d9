/*
 * Shows a login screen for existing subscribers that serves one configured authorisation, chosen
 * by a numeric suffix on the item id, and moves it between logged-out, authorising and logged-in
 * states. init builds the views and picks the starting state from the stored token. A button click
 * either logs out or sends the typed credentials to loginWithSubscriberData, whose completion
 * handler turns the AuthError into a message and a new state. setState sends each state change to
 * updateState, which rebuilds field visibility, input behaviour, button title and copy;
 * reachability changes also call updateState by name. Each text edit rechecks whether the login
 * button is enabled.
 */
package com.altero.pugpig.products.settings.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.PPPugpigAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.auth.PugpigAuthorisation;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.AccountViewController;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.products.settings.MenuOptions;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.StringUtils;

import java.util.HashMap;
import java.util.Locale;

public class AccountSubscriptionsFragment extends BaseFragment implements TextWatcher {
    protected EditText userID;
    protected EditText password;
    protected LinearLayout userIDRow;
    protected LinearLayout passwordRow;
    protected Button loginButton;
    protected TextView errorMessage;
    protected TextView subsTitle;
    protected TextView subsCopy;
    protected TextView helpTitle;
    protected TextView helpCopy;

    protected PPPugpigAuthorisation pugpigAuth;
    /**
     * Zero-based index of the authorisation this screen serves, taken from the part after the last
     * ':' in the item id; it stays 0 when the id has no ':'.
     */
    protected int itemNumber = 0;
    protected int loginTextColor = Color.WHITE;
    /**
     * Records whether init registered a reachability observer, so onDestroy removes one only if it
     * was added.
     */
    private boolean addedNetworkObserver = false;

    private enum PPExistingSubsStates {
        PPExistingSubsStateLoggedOut,
        PPExistingSubsStateAuthorizing,
        PPExistingSubsStateLoggedIn
    }

    /**
     * Maps each state to a localized string key for the login button title; it is filled in init
     * before any setState call because updateState reads it.
     */
    protected HashMap<PPExistingSubsStates, String> buttonTitles = new HashMap<PPExistingSubsStates, String>();
    /**
     * Starts as authorising so that the first setState in init, to either logged-in or logged-out,
     * always differs and runs updateState.
     */
    protected PPExistingSubsStates state = PPExistingSubsStates.PPExistingSubsStateAuthorizing;

    @Override
    protected ViewGroup init(LayoutInflater inflater, ViewGroup container) {

        if (mItemId != null) {
            // Example: "account_existing_subscribers:2" splits into two parts, giving itemNumber
            // 2; the last part must be a decimal integer for parseInt.
            String[] parts = mItemId.split(":");
            if (parts.length > 1) {
                String construction = parts[parts.length - 1];
                itemNumber = Integer.parseInt(construction);
            }

            if (Application.context() != null) {
                // The observer is registered under the method name "updateState", so this string
                // must stay in step with the method of that name below.
                NetworkReachability.addObserver(this, "updateState");
                addedNetworkObserver = true;
            }
        }

        // The title keys are resolved per item through indexedKey, so itemNumber must already be
        // parsed at this point.
        buttonTitles.put(PPExistingSubsStates.PPExistingSubsStateLoggedOut, indexedKey(R.string.pugpig_button_subscriberlogin));
        buttonTitles.put(PPExistingSubsStates.PPExistingSubsStateAuthorizing, indexedKey(R.string.pugpig_button_subscriberauthorising));
        buttonTitles.put(PPExistingSubsStates.PPExistingSubsStateLoggedIn, indexedKey(R.string.pugpig_button_subscriberlogout));

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.account_existing_subscribers, container, false);

        PPStringUtils.setTextView(R.string.pugpig_heading_existingsubscriber,
                (TextView) rootView.findViewById(R.id.settings_title));

        userID = (EditText) rootView.findViewById(R.id.userID);
        userID.setHint(PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_textfieldprototype_userID), "Username"));

        password = (EditText) rootView.findViewById(R.id.password);
        password.setHint(PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_textfieldprototype_password), "Password"));

        userIDRow = (LinearLayout) rootView.findViewById(R.id.userIDRow);
        passwordRow = (LinearLayout) rootView.findViewById(R.id.passwordRow);

        loginButton = (Button) rootView.findViewById(R.id.loginButton);
        PPTheme.currentTheme().styleButtonWithName(loginButton, "Settings.LoginButton", PPTheme.currentTheme().colorForKey("PrimaryButton.BackgroundColor"));
        // Read after theme styling so that afterTextChanged can restore this colour when the
        // button is enabled again.
        loginTextColor = loginButton.getCurrentTextColor();

        errorMessage = (TextView) rootView.findViewById(R.id.errorMessage);

        // These four views keep the text set here until updateState replaces it for the current
        // state.
        subsTitle = PPStringUtils.setLocalizedHTML(indexedKey(R.string.pugpig_heading_subscriber), (TextView) rootView.findViewById(R.id.settings_title));
        subsCopy = PPStringUtils.setLocalizedHTML(indexedKey(R.string.pugpig_copy_subscriber), (TextView) rootView.findViewById(R.id.subsCopy));
        helpTitle = PPStringUtils.setLocalizedHTML(indexedKey(R.string.pugpig_heading_subscriberhelp), (TextView) rootView.findViewById(R.id.helpTitle));
        helpCopy = PPStringUtils.setLocalizedHTML(indexedKey(R.string.pugpig_copy_subscriberhelp), (TextView) rootView.findViewById(R.id.helpCopy));

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLoginClick();
            }
        });
        // Both fields share this fragment as their watcher, so an edit to either one reruns the
        // enable check in afterTextChanged.
        userID.addTextChangedListener(this);
        password.addTextChangedListener(this);

        // Looked up by itemNumber; when no authorisation is found, no state is set below and the
        // screen keeps its initial authorising state.
        pugpigAuth = PPPurchasesManager.sharedManager().pugpigAuths.get(itemNumber);

        if (pugpigAuth != null) {
            // A valid token counts as logged in, and the resulting setState runs updateState to
            // lay out the fields and copy.
            setState(pugpigAuth.hasValidToken() ? PPExistingSubsStates.PPExistingSubsStateLoggedIn : PPExistingSubsStates.PPExistingSubsStateLoggedOut);
        }

        return  rootView;
    }

    /**
     * Runs after FragmentHelper.styleSettingsElements, so the Settings.Error style here overrides
     * the generic text styling, and each text view with empty text is hidden. subsTitle is the
     * settings_title view, so the visibility set here replaces the one set by
     * styleSettingsElements.
     */
    @Override
    void postStyling(ViewGroup rootView) {
        PPTheme theme = PPTheme.currentTheme();
        theme.styleTextViewWithName(errorMessage, "Settings.Error", 20.0f, theme.settingsBackgroundColor());

        errorMessage.setVisibility(TextUtils.isEmpty(errorMessage.getText()) ? View.GONE : View.VISIBLE);
        subsTitle.setVisibility(TextUtils.isEmpty(subsTitle.getText()) ? View.GONE : View.VISIBLE);
        subsCopy.setVisibility(TextUtils.isEmpty(subsCopy.getText()) ? View.GONE : View.VISIBLE);
        helpTitle.setVisibility(TextUtils.isEmpty(helpTitle.getText()) ? View.GONE : View.VISIBLE);
        helpCopy.setVisibility(TextUtils.isEmpty(helpCopy.getText()) ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns the string resource name to use for this item. It tries baseKey_N with N =
     * itemNumber + 1, then baseKey_1 for items other than the first, and finally the bare baseKey.
     * A suffixed key counts only if its localized text is non-empty; the bare key is returned
     * without a check. Example: itemNumber 2 tries baseKey_3, then baseKey_1, then baseKey, while
     * itemNumber 0 tries baseKey_1 and then baseKey.
     */
    private String indexedKey(int baseStringID) {
        String baseKey = PPStringUtils.stringName(baseStringID);
        String key = StringUtils.machineFormat("%s_%d", baseKey, itemNumber+1);
        CharSequence value = PPStringUtils.getLocalizedCharSequence(key);

        // See if the new string exists, otherwise revert back to the old one (without underscore)
        if (value != null && value.length() > 0) {
            return key;
        } else if (itemNumber != 0) {
            String key_1 = StringUtils.machineFormat("%s_1", baseKey);
            CharSequence value_1 = PPStringUtils.getLocalizedCharSequence(key_1);
            // See if the new string exists, otherwise revert back to the old one
            if (value_1 != null && value_1.length() > 0) {
                return key_1;
            }
        }

        return baseKey;
    }

    // TextWatcher

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * The edited text is ignored. The method reruns loginIsReady, then either greys the button
     * with a lightening grey filter and light grey text when it is disabled, or clears the filter
     * and restores loginTextColor when it is enabled. updateState calls it with null, and the
     * guard skips everything until the button and the authorisation exist.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (loginButton != null && pugpigAuth != null) {
            loginIsReady();

            if (loginButton.isEnabled()) {
                loginButton.getBackground().setColorFilter(null);
                loginButton.setTextColor(loginTextColor);
            } else {
                loginButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.LIGHTEN);
                loginButton.setTextColor(Color.LTGRAY);
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }


    /**
     * The button stays enabled whenever a valid token exists or a login provider is set. Otherwise
     * it needs a non-empty user ID, plus a non-empty password when the authorisation has a
     * password parameter. Becoming ready also hides any earlier error message.
     */
    protected void loginIsReady() {
        boolean ready = true;

        if (!pugpigAuth.hasValidToken() && pugpigAuth.loginProvider == null) {
            ready = (userID != null && userID.getText().length() > 0);

            if (pugpigAuth.passwordParameter != null) {
                ready &= (password != null && password.getText().length() > 0);
            }
        }

        loginButton.setEnabled(ready);

        if (ready) {
            errorMessage.setVisibility(View.GONE);
        }
    }

    // Login

    protected void handleLoginClick() {
        PPWindowUtils.hideKeyboard(getActivity());

        // hasLoggedIn decides what the button does: logging out happens at once, while logging in
        // is asynchronous.
        if (pugpigAuth.hasLoggedIn()) {
            pugpigAuth.logout();
            KGAnalyticsManager.sharedInstance().trackLogout();
            setState(PPExistingSubsStates.PPExistingSubsStateLoggedOut);
        } else {
            // Shows the authorising title and disables the button until showLoginResult sets the
            // next state.
            setState(PPExistingSubsStates.PPExistingSubsStateAuthorizing);
            loginButton.setEnabled(false);

            Dictionary loginCredentials = loginCredentials(pugpigAuth);
            // The completion handler passes the AuthError, which may be null, to showLoginResult.
            pugpigAuth.loginWithSubscriberData(loginCredentials, new PugpigAuthorisation.PugpigAuthorisationLoginCompletionHandler() {
                @Override
                public void run(AuthError error) {
                    showLoginResult(error);
                }
            });
        }
    }

    /**
     * Builds a dictionary keyed by the authorisation's own parameter names, with the typed user ID
     * and password as values. A field is included only when its parameter name is configured, so
     * with neither configured the dictionary is empty.
     */
    protected Dictionary loginCredentials(PPPugpigAuthorisation pugpigAuth) {
        Dictionary loginCredentials = new Dictionary();

        boolean fillInLogin = (pugpigAuth.userIDParameter != null);
        boolean fillInPassword = (pugpigAuth.passwordParameter != null);

        if (fillInLogin) {
            loginCredentials.setObject(userID.getText().toString(), pugpigAuth.userIDParameter);
        }

        if (fillInPassword) {
            loginCredentials.setObject(password.getText().toString(), pugpigAuth.passwordParameter);
        }

        return loginCredentials;
    }

    /**
     * Picks at most one message in priority order. Code -9 gives the no-internet text; failing
     * that, any non-empty subscription message from the authorisation is used; failing that, a
     * text for code -7, -2, -4 or -1. Any other code, or no error and no subscription message,
     * adds nothing. Example: code -4 with an empty subscription message gives the
     * subscription-expired text.
     */
    private void showLoginResult(AuthError error) {
        CharSequence errorMessageToShow = null;

        if (error != null && error.code() == -9) {
            errorMessageToShow = PPStringUtils.getCharSequence(R.string.pugpig_error_no_internet_connection);
        } else if (pugpigAuth.subscriptionMessage() != null && pugpigAuth.subscriptionMessage().length() > 0) {
            errorMessageToShow = pugpigAuth.subscriptionMessage();
        }

        if (error != null && errorMessageToShow == null) {
            if (error.code() == -7) {
                errorMessageToShow = PPStringUtils.getCharSequence(R.string.pugpig_autherror_signin);
            } else if (error.code() == -2) {
                errorMessageToShow = PPStringUtils.getCharSequence(R.string.pugpig_autherror_networkfailure);
            } else if (error.code() == -4) {
                errorMessageToShow = PPStringUtils.getCharSequence(R.string.pugpig_autherror_subscriptionexpired);
            } else if (error.code() == -1) {
                // For code -1, the cause's localized message is inserted into the detailed
                // unknown-error template; without a cause or a message, the plain unknown-error
                // text is used.
                if (error.originalError() != null) {
                    errorMessageToShow = error.originalError().getLocalizedMessage();
                }

                if (errorMessageToShow != null) {
                    errorMessageToShow = PPStringUtils.processIfHTML(PPStringUtils.userFormat(PPStringUtils.get(R.string.pugpig_autherror_unknown_detailed), errorMessageToShow));
                } else {
                    errorMessageToShow = PPStringUtils.getCharSequence(R.string.pugpig_autherror_unknown);
                }
            }
        }

        // The new state follows hasLoggedIn rather than the error; a failure that arrives with a
        // null error is still tracked, as code -1.
        if (pugpigAuth.hasLoggedIn()) {
            KGAnalyticsManager.sharedInstance().trackLogin();
            setState(PPExistingSubsStates.PPExistingSubsStateLoggedIn);
        } else {
            AuthError finalError = (error == null) ? new AuthError(-1) : error;
            KGAnalyticsManager.sharedInstance().trackLoginFailedWithError(finalError);
            setState(PPExistingSubsStates.PPExistingSubsStateLoggedOut);
        }

        // Only a non-empty message is written here; otherwise the error view keeps whatever
        // updateState left in it.
        if (!TextUtils.isEmpty(errorMessageToShow)) {
            errorMessage.setVisibility(View.VISIBLE);
            PPStringUtils.setHTML(errorMessage, errorMessageToShow.toString());
        }

        if (pugpigAuth.hasPurchasedSubscription()) {
            // Calls the BaseFragment method dismissSettings by name, after a delay of 1.0 when
            // there is a subscription message to read and 0.0 otherwise.
            Dispatch.performSelectorAfterDelay(this, "dismissSettings", null, TextUtils.isEmpty(pugpigAuth.subscriptionMessage()) ? 0.0 : 1.0);
        }
    }

    // State

    protected void setState(PPExistingSubsStates newState) {
        // Skips updateState when the state is unchanged, so repeated calls with the same state do
        // not rebuild the screen.
        if (state != newState) {
            state = newState;
            updateState();
        }
    }

    /**
     * Called from setState and by the reachability observer. The login fields appear only while
     * the network is reachable and the state is not logged in, and each one only if its parameter
     * is configured.
     */
    protected void updateState() {
        boolean loggedIn = (state == PPExistingSubsStates.PPExistingSubsStateLoggedIn);
        boolean showLoginDetails = NetworkReachability.isNetworkReachable() && !loggedIn;

        boolean showUserID = showLoginDetails && pugpigAuth.userIDParameter != null;
        boolean showPassword = showLoginDetails && pugpigAuth.passwordParameter != null;

        String formatUserID = null;
        // The password field defaults to password behaviour; the user ID field keeps its layout
        // input type unless a format is given.
        String formatPassword = "P";

        if (pugpigAuth.parameterFormatting != null) {
            // parameterFormatting holds "userFormat:passwordFormat", and an empty or absent part
            // keeps the default. Example: "E:" splits to just "E", giving formatUserID "E" and
            // keeping formatPassword "P"; ":A" leaves formatUserID null and sets formatPassword to
            // "A".
            String[] formats = pugpigAuth.parameterFormatting.split(":");
            if (formats.length > 0 && formats[0].length() > 0) {
                formatUserID = formats[0];
            }
            if (formats.length > 1 && formats[1].length() > 0) {
                formatPassword = formats[1];
            }
        }

        setBehaviourForEditText(userID, formatUserID);
        setBehaviourForEditText(password, formatPassword);

        userIDRow.setVisibility(showUserID ? View.VISIBLE : View.GONE);
        passwordRow.setVisibility(showPassword ? View.VISIBLE : View.GONE);

        // Passing null works because afterTextChanged ignores its argument; the call reapplies the
        // enabled look after the fields have changed.
        afterTextChanged(null);

        PPStringUtils.setLocalizedHTML(buttonTitles.get(state), loginButton);

        if (loggedIn) {
            // Clearing the error keeps an old failure message from showing beside the logged-in
            // copy.
            errorMessage.setText("");

            subsTitle.setText(PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_heading_loggedinsubscriber)));

            CharSequence logoutCopy = null;
            // Logged-in copy prefers the authorisation's subscription message, then active or
            // inactive text depending on hasPurchasedSubscription, with English fallbacks when
            // those keys have no text.
            if (!TextUtils.isEmpty(pugpigAuth.subscriptionMessage())) {
                logoutCopy = pugpigAuth.subscriptionMessage();
            } else if (pugpigAuth.hasPurchasedSubscription()) {
                logoutCopy = PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_copy_loggedinsubscriber), "Your subscription is active.");
            } else {
                logoutCopy = PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_copy_expiredsubscriber), "Your subscription is inactive.");
            }
            subsCopy.setText(logoutCopy);

            CharSequence helpTitleText = PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_heading_existingsubscriberhelp));
            // The help heading and the help copy each fall back from the existing-subscriber key
            // to the general subscriber help key when empty.
            if (TextUtils.isEmpty(helpTitleText)) {
                helpTitleText = PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_heading_subscriberhelp));
            }
            helpTitle.setText(helpTitleText);

            CharSequence helpCopyText = PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_copy_existingsubscriberhelp));
            if (TextUtils.isEmpty(helpCopyText)) {
                helpCopyText = PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_copy_subscriberhelp));
            }
            PPStringUtils.setLocalizedHTML(helpCopyText, helpCopy);
        } else {
            subsTitle.setText(PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_heading_existingsubscriber)));
            subsCopy.setText(PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_copy_existingsubscriber)));
            helpTitle.setText(PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_heading_subscriberhelp)));
            PPStringUtils.setLocalizedHTML(indexedKey(R.string.pugpig_copy_subscriberhelp), helpCopy);
        }

        // In the detail activity, the toolbar title is set from the menu entry for the activity's
        // id, using a menu built fresh by AccountViewController.populateMenu.
        if (getActivity() instanceof DetailViewController) {
            DetailViewController activity = (DetailViewController) getActivity();

            if (activity.id() != null) {
                MenuOptions options = new MenuOptions();
                AccountViewController.populateMenu(options);
                activity.toolbar().setTitle(options.get(activity.id()).content);
            }
        }
    }

    /**
     * Each letter of the case-insensitive format changes a plain text input that has suggestions
     * off: P masks it as a password, A turns suggestions back on and clears the mask, C
     * capitalizes all characters, and E marks it as an email address. A is checked after P, so
     * "PA" ends with no password transformation. A null format leaves the field untouched. The
     * typeface is reset after setInputType because Android gives password inputs a monospace face.
     */
    private void setBehaviourForEditText(EditText editText, String behaviour) {
        if (behaviour == null || editText == null) {
            return;
        }

        int flags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        TransformationMethod transform = null;

        behaviour = behaviour.toUpperCase(Locale.getDefault());
        if (behaviour.contains("P")) {
            flags |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
            transform = PasswordTransformationMethod.getInstance();
        }
        if (behaviour.contains("A")) {
            flags &= ~InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            transform = null;
        }
        if (behaviour.contains("C")) {
            flags |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
        }
        if (behaviour.contains("E")) {
            flags |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        }

        editText.setInputType(flags);
        editText.setTransformationMethod(transform);
        editText.setTypeface(Typeface.DEFAULT);
    }

    @Override
    public void onStop() {
        PPWindowUtils.hideKeyboard(getActivity());
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the observer only if init added it, using the same context check as the
        // registration.
        if (Application.context() != null && addedNetworkObserver) {
            NetworkReachability.removeObserver(this);
            addedNetworkObserver = false;
        }
    }
}
