// Stand-in for the Facebook SDK's Sharer (not served here): only its Result type is used. The
// stand-in ShareApi never succeeds, so no Result is ever made.
package com.facebook.share;

public interface Sharer {

    final class Result {

        private Result() {
        }
    }
}
