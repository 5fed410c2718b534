// Stand-in for the Facebook SDK's ShareContent (not served here): base of the share contents.
package com.facebook.share.model;

public abstract class ShareContent {

    ShareContent() {
    }
}
