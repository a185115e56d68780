/*
 * Stand-in for Google Play services' ProviderInstaller: on a real device it updates the security
 * provider before network calls; here the JVM's own providers serve, so there is nothing to install.
 */
package com.google.android.gms.security;

import android.content.Context;

public class ProviderInstaller {
    public static void installIfNeeded(Context context) {
    }
}
