// Stand-in for the Tango device service (a device, not rebuilt): configuration flags.
package com.google.atap.tangoservice;

import java.util.HashMap;
import java.util.Map;

public class TangoConfig {
    private final Map<String, Boolean> flags = new HashMap<String, Boolean>();

    public void putBoolean(String key, boolean value) { flags.put(key, value); }

    public boolean getBoolean(String key) { return Boolean.TRUE.equals(flags.get(key)); }
}
