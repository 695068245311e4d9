/*
 * Android creates this subclass first in each process, so its onCreate is where shared setup runs.
 */
package com.altero.pugpig.products;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.SandboxReset;

// The app's start: every screen and service reads Application.delegate(), so the process sets it up
// before any of them is created.
public class AppApplication extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Called before anything reads Application.delegate(), including the delegate's init after
        // the reset.
        Application.initialise(this);
        SandboxReset.sharedInstance().onApplicationCreate(this);
        ((AppDelegate) Application.delegate()).init();
    }
}
