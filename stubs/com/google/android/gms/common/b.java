/*
 * Stand-in for Google Play services' "services not available" exception, under its shrunk name.
 */
package com.google.android.gms.common;

public class b extends Exception {
    public b(String message) {
        super(message);
    }
}
