package app.clinical;

/**
 * Data type info.
 */
public final class DataTypeInfo {
	private String  name = "";
	private int     dataType = -1;
	/**
	 * nullable and defaultValue keep these defaults unless the longer constructors set them.
	 */
	private boolean nullable = false;
	private String  defaultValue = null;

	/**
	 * Constructor.
	 * @param cName Column name
	 * @param cType Column type
	 */
    public DataTypeInfo(String cName, int cType) {
        this.name = cName;
        this.dataType = cType;
    }

    /**
     * Constructor.
     * @param cName Column name
     * @param cType Column type
     * @param cSize Column size
     * @param cReadOnly Is column read only?
     * @param cNullable Is column nullable?
     */
    public DataTypeInfo(String cName, int cType, long cSize, boolean cReadOnly, boolean cNullable) {
        // cSize and cReadOnly are accepted but not stored.
        this.name = cName;
        this.dataType = cType;
        this.nullable = cNullable;
    }

    /**
     * Constructor.
     * @param cName Column name
     * @param cType Column type
     * @param cSize Column size
     * @param cReadOnly Is column read only?
     * @param cNullable Is column nullable?
     * @param cDefaultValue Default value of column
     */
    public DataTypeInfo(String cName, int cType, long cSize, boolean cReadOnly, boolean cNullable, String cDefaultValue) {
        this.name = cName;
        this.dataType = cType;
        this.nullable = cNullable;
        this.defaultValue = cDefaultValue;
    }

    /**
     * Checks whether any column is of data type 8.
     * @param columns Column types.
     * @return If there is one or not.
     */
    public static boolean hasDataTypeEight(SmartList<DataTypeInfo> columns) {
        // Stops at the first column of type 8. An empty list gives false.
        int size = columns.size();
        boolean foundEight = false;
        for (int i = 0; i < size; i++) {
            int type = columns.get(i).getDataType();

            if (type == 8) {
                foundEight = true;
                break;
            }
        }
        return foundEight;
    }

    /**
     * Is column nullable?
     * @return If nullable or not.
     */
    public boolean isNullable() {
        return nullable;
    }

    /**
     * Get column type.
     * @return Column type.
     */
    public int getDataType() {
        return this.dataType;
    }

    /**
     * Get default value.
     * @return Default value.
     */
    public String getDefaultValue() {
		return(this.defaultValue);
	}

    /**
     * Get column name.
     * @return Column name.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Read data source object for this column.
     * @param source Source object.
     * @return Data.
     * @throws Exception e
     */
    public Object readValue(DataReader source) throws Exception {
    	Object result;

        // Each type code picks one reader call, and codes 0 and 7 both read a string. Any other
        // code is logged and yields null, so callers must handle a null value.
        if (dataType == 0) {
            result = source.readString();
        } else if (dataType == 1) {
            result = source.readBoolean();
        } else if (dataType == 2) {
            result = source.nextByte();
        } else if (dataType == 3) {
            result = source.readInt();
        } else if (dataType == 4) {
            result = source.readDate();
        } else if (dataType == 5) {
            result = source.readFloat();
        } else if (dataType == 6) {
            result = source.readTime();
        } else if (dataType == 7) {
            result = source.readString();
        } else if (dataType == 8) {
            // Type 8 yields an opened stream rather than a decoded value.
            result = source.openStream();
        } else {
        	result = null;
            AppLogger.reportMessage("Unexpected dataType " + this.dataType);
        }

        return(result);
    }
}
