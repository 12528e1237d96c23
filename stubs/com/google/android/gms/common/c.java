/*
 * Stand-in for Google Play services' "services need repair" exception, under its shrunk name.
 */
package com.google.android.gms.common;

public class c extends Exception {
}
