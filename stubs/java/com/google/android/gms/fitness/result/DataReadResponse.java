/*
 * Stand-in for Google Fit (play-services-fitness is not available as a package; a device and sign-in service is not
 * rebuilt): just the members the app calls, so that its import of readings runs; no device holds
 * Fit data here, so every read answers with no points.
 */
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;

public class DataReadResponse {

    public List<Bucket> getBuckets() {
        return new ArrayList<>();
    }

    public DataSet getDataSet(DataType dataType) {
        return new DataSet();
    }
}
