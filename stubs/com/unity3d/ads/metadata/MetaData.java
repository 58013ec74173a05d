// Stand-in for Unity Ads' metadata (ad services are not rebuilt): committed values are kept.
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    public static final Map<String, Object> committed = new HashMap<String, Object>();
    private final Map<String, Object> values = new HashMap<String, Object>();

    public MetaData(Context context) { }

    public boolean set(String key, Object value) {
        values.put(key, value);
        return true;
    }

    public void commit() { committed.putAll(values); }
}
