// Stand-in for the Facebook SDK's HttpMethod (not served here).
package com.facebook;

public enum HttpMethod {
    GET,
    POST
}
