/*
 * Pairs a Google Fit data type and field with the unit strings accepted for it, and with a
 * UnitType that supplies its label and metric flag. getMeasurementSpecs builds a new list on every
 * call, with one entry each for weight, height and body-fat percentage.
 */
package app.clinical;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;

public final class MeasurementSpec
{
  private DataType dataType = null;
  private SmartList<String> units = null;
  private Field field = null;
  private UnitType unitType = null;
  private DataSource dataSource = null;

  /**
   * The constructor is private and of always passes null, so getDataSource returns null for every
   * instance.
   */
  private MeasurementSpec(DataType dataType, SmartList<String> units, Field field, UnitType unitType, DataSource dataSource)
  {
    this.dataType = dataType;
    this.units = units;
    this.field = field;
    this.unitType = unitType;
    this.dataSource = dataSource;
  }

  public static MeasurementSpec of(DataType dataType, SmartList<String> units, Field field, UnitType unitType)
  {
    return new MeasurementSpec(dataType, units, field, unitType, null);
  }

  public static SmartList<MeasurementSpec> getMeasurementSpecs()
  {
    SmartList<MeasurementSpec> results = new SmartList<>();
    results.add(of(DataType.TYPE_WEIGHT, SmartList.of("kg", "Kg"), Field.FIELD_WEIGHT, UnitType.WEIGHT));
    results.add(of(DataType.TYPE_HEIGHT, SmartList.of("m", "cm"), Field.FIELD_HEIGHT, UnitType.HEIGHT));
    results.add(of(DataType.TYPE_BODY_FAT_PERCENTAGE, SmartList.singleton("%"), Field.FIELD_PERCENTAGE, UnitType.BODY_FAT));
    return results;
  }

  public DataSource getDataSource()
  {
    return dataSource;
  }

  /**
   * Label and metric flag are both taken from the UnitType given to of.
   */
  public String getUnitLabel()
  {
    return unitType.getLabel();
  }

  public DataType getDataType()
  {
    return dataType;
  }

  public Field getField()
  {
    return field;
  }

  public SmartList<String> getUnits()
  {
    return units;
  }

  public boolean isMetric()
  {
    return unitType.isMetric();
  }
}
