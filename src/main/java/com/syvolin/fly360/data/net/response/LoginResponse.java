/*
 * Login result: an auth token, plus an account whose href identifies the user.
 */
package com.syvolin.fly360.data.net.response;

import com.google.gson.annotations.SerializedName;

public class LoginResponse {
    public final String token;
    public final Account account;

    public LoginResponse(String token, Account account) {
        this.token = token;
        this.account = account;
    }

    /**
     * split drops trailing empty strings, so users/42/ gives 42; an href with no slash comes back
     * whole.
     */
    public String getUserId() {
        // The user id is the last path segment of the account href

        String [] segments = account.userId.split("/");
        return segments[segments.length-1];
    }

    public static class Account {
        @SerializedName("href")
        public String userId;

        public Account(String userId) {
            this.userId = userId;
        }
    }
}
