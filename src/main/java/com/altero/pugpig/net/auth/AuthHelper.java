/*
 * Turns an AuthError into a localised message, shows it in an alert when allowed, and always logs
 * it. Codes -1, -2, -4, -5, -6, -8 and -9 have messages. Any other code gets no message and
 * therefore no alert, but is still logged. A shouldDisplayError method found by reflection on
 * DocumentManager can veto the alert.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.ui.AlertView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import static com.altero.pugpig.util.Helper.Log;
import static com.altero.pugpig.util.StringUtils.getLocalizedString;

public class AuthHelper {

    public static void displayAuthError(AuthError error) {
        String title = null;
        String message = null;

        int code = error.code();

        // The do/while(false) runs the if/else chain exactly once.
        do {
            if (code == -2) {
                message = getLocalizedString("pugpig_autherror_networkfailure", "We were unable to connect to the network.");
            }
            else if (error.code() == -4) {
                message = getLocalizedString("pugpig_autherror_subscriptionexpired", "Your subscription has expired.");
            }
            else if (error.code() == -5) {
                message = getLocalizedString("pugpig_autherror_productunavailable", "This item is not yet available for purchase.");
            }
            else if (error.code() == -6) {
                message = getLocalizedString("pugpig_autherror_productaccessexpired", "You do not have access to this item.");
            }
            else if (error.code() == -8) {
                message = getLocalizedString("pugpig_autherror_purchasingdisabled", "In-App purchasing has been disabled.");
            }
            else if (error.code() == -9) {
                message = getLocalizedString("pugpig_error_no_internet_connection", "Please connect to a Wi-Fi or mobile data network.");
            }
            else if (error.code() == -1) {
                // For code -1, the custom message is preferred, then the wrapped exception's
                // localised message. For example, customMessage "Bad token" yields "There was a
                // problem with the authorisation service: Bad token".
                String errorText = error.customMessage();
                if (errorText == null) {
                    Exception originalError = error.originalError();

                    if (originalError != null) {
                        errorText = originalError.getLocalizedMessage();
                    }
                }

                if (errorText == null) {
                    message = getLocalizedString("pugpig_autherror_unknown", "There was a problem with the authorisation service.");
                } else {
                    message = String.format(getLocalizedString("pugpig_autherror_unknown_detailed", "There was a problem with the authorisation service: %s"), errorText);
                }
            }
        } while (false);

        // title is assigned only here, so the log shows a title only when display was considered.
        if (!error.shouldSuppressDisplay() && message != null) {
            title = getLocalizedString("pugpig_title_authorisation_failed", "Authorisation Failed");

            boolean shouldDisplayError = true;

            try {
                DocumentManager dm = DocumentManager.sharedManager();
                // getDeclaredMethod finds the method only if it is declared on DocumentManager's
                // runtime class itself, including private ones; superclasses are not searched. The
                // three caught exceptions are swallowed, and a null result keeps the default, so
                // the alert shows whenever the hook is absent or fails.
                Method method = dm.getClass().getDeclaredMethod("shouldDisplayError", new Class[] {Exception.class, String.class, String.class } );
                method.setAccessible(true);
                Boolean should = (Boolean)method.invoke(dm, error, title, message);
                if (should != null)
                    shouldDisplayError = should.booleanValue();
            } catch (NoSuchMethodException e) {}
            catch (IllegalAccessException e) {}
            catch (InvocationTargetException e) {}

            if (shouldDisplayError) {
                AlertView av = new AlertView(title, message, null, getLocalizedString("pugpig_button_ok", "OK"));
                av.show();
            }
        }

        // For example, a -2 error that is shown logs "Authorisation error: <msg>, [Authorisation
        // Failed, We were unable to connect to the network.]"; a suppressed one logs "[We were
        // unable...]".
        Log("Authorisation error: %s, [%s%s%s]",
                error.getLocalizedMessage(), title == null ? "" : title,
                title == null ? "" : ", ",
                message != null ? message : "");
    }

}
