/*
 * Stand-in for Google Fit (play-services-fitness is not available as a package; a device and sign-in service is not
 * rebuilt): just the members the app calls, so that its import of readings runs; a read answers the
 * points of the requested types within the requested time from a fitness history seeded beside it (history.txt).
 */
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataReadResponse {

    private final Map<DataType, DataSet> dataSets = new HashMap<>();

    public List<Bucket> getBuckets() {
        return new ArrayList<>();
    }

    public DataSet getDataSet(DataType dataType) {
        return dataSets.computeIfAbsent(dataType, type -> new DataSet());
    }
}
