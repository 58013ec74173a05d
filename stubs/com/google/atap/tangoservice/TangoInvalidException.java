// Stand-in for the Tango device service (a device, not rebuilt).
package com.google.atap.tangoservice;

public class TangoInvalidException extends RuntimeException { }
