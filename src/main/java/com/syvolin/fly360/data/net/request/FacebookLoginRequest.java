/*
 * Social login body whose value field is a nested object naming the facebook provider and carrying
 * its access token.
 */
package com.syvolin.fly360.data.net.request;

import com.google.gson.annotations.SerializedName;

public class FacebookLoginRequest {
    public final String type = "social";
    @SerializedName("value")
    public final ProviderInfo providerInfo;

    public FacebookLoginRequest(ProviderInfo providerInfo) {
        this.providerInfo = providerInfo;
    }

    /**
     * Serialized as provider and access_token; only the token varies from one instance to the
     * next.
     */
    public static class ProviderInfo {
        @SerializedName("provider")
        public final String name = "facebook";
        @SerializedName("access_token")
        public final String token;

        public ProviderInfo(String token) {
            this.token = token;
        }
    }
}
