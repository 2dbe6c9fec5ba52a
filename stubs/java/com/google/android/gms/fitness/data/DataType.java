/*
 * Stand-in for Google Fit (play-services-fitness is not available as a package; a device and sign-in service is not
 * rebuilt): just the members the app calls, so that its import of readings runs; a read answers the
 * points of the requested types within the requested time from a fitness history seeded beside it (history.txt).
 */
package com.google.android.gms.fitness.data;

import java.util.Collections;
import java.util.List;

public final class DataType {

    public static final DataType TYPE_WEIGHT = new DataType("com.google.weight", Field.FIELD_WEIGHT);
    public static final DataType TYPE_HEIGHT = new DataType("com.google.height", Field.FIELD_HEIGHT);
    public static final DataType TYPE_BODY_FAT_PERCENTAGE = new DataType("com.google.body.fat.percentage", Field.FIELD_PERCENTAGE);

    private final String name;
    private final Field field;

    private DataType(String name, Field field) {
        this.name = name;
        this.field = field;
    }

    public List<Field> getFields() {
        return Collections.singletonList(field);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
