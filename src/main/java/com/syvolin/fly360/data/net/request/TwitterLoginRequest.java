/*
 * Social login body with the same shape as the Facebook one, except that the nested value object
 * also holds a token secret.
 */
package com.syvolin.fly360.data.net.request;

import com.google.gson.annotations.SerializedName;

public class TwitterLoginRequest {
    public final String type = "social";
    @SerializedName("value")
    public final ProviderInfo providerInfo;

    public TwitterLoginRequest(ProviderInfo providerInfo) {
        this.providerInfo = providerInfo;
    }

    /**
     * Serialized as provider, access_token and access_token_secret, with the provider name fixed
     * to twitter.
     */
    public static class ProviderInfo {
        @SerializedName("provider")
        public final String name = "twitter";
        @SerializedName("access_token")
        public final String token;
        @SerializedName("access_token_secret")
        public final String secret;

        public ProviderInfo(String token, String secret) {
            this.token = token;
            this.secret = secret;
        }
    }
}
