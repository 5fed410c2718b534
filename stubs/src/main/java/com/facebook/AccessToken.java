// Stand-in for the Facebook SDK's AccessToken (not served here): a token with its user, permissions and
// dates. The current token is kept in memory; the stand-in LoginManager makes tokens.
package com.facebook;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken implements Parcelable {

    private static AccessToken current;

    private final String token;
    private final String applicationId;
    private final String userId;
    private final Set<String> permissions;
    private final Set<String> declinedPermissions;
    private final AccessTokenSource source;
    private final Date expires;
    private final Date lastRefresh;

    /**
     * The SDK rejects a null or empty token, application id or user id and puts defaults in place
     * of null dates. This stub checks nothing and keeps null dates as null.
     */
    public AccessToken(String accessToken, String applicationId, String userId,
                       Collection<String> permissions, Collection<String> declinedPermissions,
                       AccessTokenSource accessTokenSource, Date expirationTime, Date lastRefreshTime) {
        this.token = accessToken;
        this.applicationId = applicationId;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(
                permissions == null ? new HashSet<String>() : new HashSet<String>(permissions));
        this.declinedPermissions = Collections.unmodifiableSet(
                declinedPermissions == null ? new HashSet<String>() : new HashSet<String>(declinedPermissions));
        this.source = accessTokenSource;
        this.expires = expirationTime;
        this.lastRefresh = lastRefreshTime;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * The SDK also saves the token to its cache and sends a change broadcast; this stub does
     * neither.
     */
    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public Date getExpires() {
        return expires;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Set<String> getDeclinedPermissions() {
        return declinedPermissions;
    }

    public AccessTokenSource getSource() {
        return source;
    }

    public Date getLastRefresh() {
        return lastRefresh;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return expires != null && new Date().after(expires);
    }

    @Override
    public String toString() {
        return "{AccessToken userId:" + userId + " permissions:" + permissions + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
        dest.writeString(applicationId);
        dest.writeString(userId);
        dest.writeStringList(new ArrayList<String>(permissions));
        dest.writeStringList(new ArrayList<String>(declinedPermissions));
        dest.writeString(source == null ? null : source.name());
        dest.writeLong(expires == null ? -1 : expires.getTime());
        dest.writeLong(lastRefresh == null ? -1 : lastRefresh.getTime());
    }

    public static final Parcelable.Creator<AccessToken> CREATOR = new Parcelable.Creator<AccessToken>() {
        @Override
        public AccessToken createFromParcel(Parcel in) {
            String token = in.readString();
            String applicationId = in.readString();
            String userId = in.readString();
            ArrayList<String> permissions = in.createStringArrayList();
            ArrayList<String> declined = in.createStringArrayList();
            String source = in.readString();
            long expires = in.readLong();
            long lastRefresh = in.readLong();
            return new AccessToken(token, applicationId, userId, permissions, declined,
                    source == null ? null : AccessTokenSource.valueOf(source),
                    expires == -1 ? null : new Date(expires),
                    lastRefresh == -1 ? null : new Date(lastRefresh));
        }

        @Override
        public AccessToken[] newArray(int size) {
            return new AccessToken[size];
        }
    };
}
