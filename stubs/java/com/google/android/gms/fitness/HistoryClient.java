/*
 * Stand-in for Google Fit (play-services-fitness is not available as a package; a device and sign-in service is not
 * rebuilt): just the members the app calls, so that its import of readings runs; a read answers the
 * points of the requested types within the requested time from a fitness history seeded beside it (history.txt).
 */
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class HistoryClient {

    /** The device's fitness history: a point a line, "data type | days before today | time of day | value". */
    private static final Path HISTORY = Paths.get("stubs/java/com/google/android/gms/fitness/history.txt");

    HistoryClient() {
    }

    /** The history's points of the requested types taken within the requested time (an aggregate read gets no buckets). */
    public Task<DataReadResponse> readData(DataReadRequest request) {
        DataReadResponse response = new DataReadResponse();
        try {
            for (String line : Files.readAllLines(HISTORY)) {
                String[] point = line.split("\\s*\\|\\s*");
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                long millis = LocalDate.now().minusDays(Long.parseLong(point[1])).atTime(LocalTime.parse(point[2]))
                        .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                for (DataType type : request.getDataTypes()) {
                    if (type.getName().equals(point[0]) && millis >= request.getStartTime(TimeUnit.MILLISECONDS)
                            && millis < request.getEndTime(TimeUnit.MILLISECONDS)) {
                        Field field = type.getFields().get(0);
                        long nanos = TimeUnit.MILLISECONDS.toNanos(millis);
                        response.getDataSet(type).getDataPoints().add(new DataPoint(nanos, nanos,
                                Collections.singletonMap(field, new Value(field.getFormat(), Float.parseFloat(point[3])))));
                    }
                }
            }
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(response);
    }
}
