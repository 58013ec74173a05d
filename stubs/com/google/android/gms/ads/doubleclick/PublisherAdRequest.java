// Stand-in for Google Mobile Ads (ad services are not rebuilt): a request holds its network extras, custom targeting and child-directed tag.
package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * The builder gathers adapter-keyed extras, string targeting and a child-directed flag; build()
 * copies the map and targeting bundle, so later builder calls leave built requests unchanged.
 */
public class PublisherAdRequest {
    private final Map<Class<?>, Bundle> networkExtras;
    private final Bundle customTargeting;
    private final boolean childDirected;

    private PublisherAdRequest(Builder builder) {
        networkExtras = new HashMap<Class<?>, Bundle>(builder.networkExtras);
        customTargeting = new Bundle(builder.customTargeting);
        childDirected = builder.childDirected;
    }

    public Bundle getNetworkExtrasBundle(Class<?> adapter) { return networkExtras.get(adapter); }
    public Bundle getCustomTargeting() { return customTargeting; }
    public boolean isTaggedForChildDirectedTreatment() { return childDirected; }

    public static class Builder {
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<Class<?>, Bundle>();
        private final Bundle customTargeting = new Bundle();
        private boolean childDirected;

        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) {
            networkExtras.put(adapter, extras);
            return this;
        }

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.putString(key, value);
            return this;
        }

        public Builder tagForChildDirectedTreatment(boolean value) {
            childDirected = value;
            return this;
        }

        public PublisherAdRequest build() { return new PublisherAdRequest(this); }
    }
}
