// Stand-in for Google Mobile Ads (ad services are not rebuilt): the key of AdMob's extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter { }
