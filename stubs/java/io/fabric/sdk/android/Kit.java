// Stand-in for Fabric's Kit (io.fabric.sdk.android:fabric): not served here; base of the kits that Fabric.with starts.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

    public abstract String getVersion();

    public abstract String getIdentifier();

    protected void onStart(Context context) {}
}
