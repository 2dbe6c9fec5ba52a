/*
 * Stand-in for Google Fit (play-services-fitness is not available as a package; a device and sign-in service is not
 * rebuilt): just the members the app calls, so that its import of readings runs; no device holds
 * Fit data here, so every read answers with no points.
 */
package com.google.android.gms.fitness.data;

public final class DataSource {

    private DataSource() {
    }
}
