// Stand-in for Google Mobile Ads (ad services are not rebuilt).
package com.google.android.gms.ads.rewarded;

/**
 * build() freezes the builder's user id, null if never set.
 */
public class ServerSideVerificationOptions {
    private final String userId;

    private ServerSideVerificationOptions(String userId) { this.userId = userId; }

    public String getUserId() { return userId; }

    public static class Builder {
        private String userId;

        public Builder setUserId(String value) {
            userId = value;
            return this;
        }

        public ServerSideVerificationOptions build() { return new ServerSideVerificationOptions(userId); }
    }
}
