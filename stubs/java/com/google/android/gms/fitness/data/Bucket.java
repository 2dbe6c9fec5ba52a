/*
 * Stand-in for Google Fit (play-services-fitness is not available as a package; a device and sign-in service is not
 * rebuilt): just the members the app calls, so that its import of readings runs; a read answers the
 * points of the requested types within the requested time from a fitness history seeded beside it (history.txt).
 */
package com.google.android.gms.fitness.data;

public final class Bucket {

    private Bucket() {
    }

    public DataSet getDataSet(DataType dataType) {
        return new DataSet();
    }
}
