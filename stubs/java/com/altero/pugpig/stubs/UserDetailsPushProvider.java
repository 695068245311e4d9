// Stand-in for the publisher's push service that keeps the user's details: not to be had here; a Firebase push provider
// that keeps the details it is given in the app's defaults (key "PPUserDetails") and completes.
package com.altero.pugpig.stubs;

import com.altero.pugpig.net.pushnotification.KGFirebasePushNotificationProvider;
import com.altero.pugpig.net.userdata.PPUserData;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.UserDefaults;

public class UserDetailsPushProvider extends KGFirebasePushNotificationProvider implements PPUserData {

    @Override
    public void saveUserData(Dictionary userDetails, RunnableWith<Exception> completion) {
        UserDefaults defaults = new UserDefaults();
        defaults.setObject(userDetails, "PPUserDetails");
        defaults.synchronize();
        completion.run(null);
    }
}
