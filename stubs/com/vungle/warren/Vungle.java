// Stand-in for the Vungle ads SDK (ad services are not rebuilt).
package com.vungle.warren;

public class Vungle {
    public enum Consent { OPTED_IN, OPTED_OUT }
}
