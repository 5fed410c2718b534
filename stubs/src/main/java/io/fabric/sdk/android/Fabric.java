// Stand-in for Fabric (not served here): there is no Fabric service, so kits are only accepted.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private Fabric() {
    }

    /** with: only logs; the kits need no start-up here. */
    public static void with(Context context, Object... kits) {
        Log.d("Fabric", "Fabric stand-in: " + kits.length + " kit(s) accepted");
    }
}
