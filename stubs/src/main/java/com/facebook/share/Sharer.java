// Stand-in for the Facebook SDK's Sharer (not served here): only its Result type is used; the
// stand-in ShareApi makes one for each share.
package com.facebook.share;

public interface Sharer {

    final class Result {

        Result() {
        }
    }
}
