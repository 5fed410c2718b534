// Stand-in for the Facebook SDK's CallbackManager (not served here): the stand-in login and share
// start no activity, so there is never a result for it to route.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        private Factory() {
        }

        /** create: a manager that handles no result (returns false). */
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
