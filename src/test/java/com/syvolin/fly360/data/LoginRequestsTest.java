/*
 * Checks the exact JSON Gson writes for each login request: a basic request carries its string as
 * the value of type basic, and the Facebook and Twitter requests nest a provider object under type
 * social. Key names and key order are part of each expected string.
 */
package com.syvolin.fly360.data;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.syvolin.fly360.data.net.request.BasicLoginRequest;
import com.syvolin.fly360.data.net.request.FacebookLoginRequest;
import com.syvolin.fly360.data.net.request.TwitterLoginRequest;

import org.junit.Test;

/** The bodies POSTed to the cloud's logins endpoint. */
public class LoginRequestsTest {
    /**
     * A default Gson with no naming policy, so snake_case keys such as access_token have to come
     * from the request classes themselves.
     */
    private final Gson gson = new Gson();

    @Test
    public void basicAndSocialLoginBodies() {
        assertEquals("{\"type\":\"basic\",\"value\":\"dXNlcjpwYXNz\"}",
                gson.toJson(new BasicLoginRequest("dXNlcjpwYXNz")));
        assertEquals("{\"type\":\"social\",\"value\":{\"provider\":\"facebook\",\"access_token\":\"tok\"}}",
                gson.toJson(new FacebookLoginRequest(new FacebookLoginRequest.ProviderInfo("tok"))));
        assertEquals("{\"type\":\"social\",\"value\":{\"provider\":\"twitter\",\"access_token\":\"t\",\"access_token_secret\":\"s\"}}",
                gson.toJson(new TwitterLoginRequest(new TwitterLoginRequest.ProviderInfo("t", "s"))));
    }
}
