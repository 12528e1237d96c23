/*
 * Stand-in for Google Play services' "services need repair" exception.
 */
package com.google.android.gms.common;

/**
 * This stub has no constructor arguments and no status code, unlike the exception in Google Play
 * services.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
