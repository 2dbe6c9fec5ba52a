/*
 * Holds one pair of data unique id and file name, read from and written to an XmlTag as two
 * attributes whose names share a caller-given prefix; both values start empty.
 */
package app.clinical;

/*
 * Just tracks the DataUniqueId and FileName map for pairs of file table data.
 */
public final class DataFileRef implements LookupConstants {

    private String dataUniqueId = "";
    private String fileName = "";

    private void load(XmlTag xml, String upZero, String upOne) {
        dataUniqueId = xml.getAttributeValue(upZero);
        fileName = xml.getAttributeValue(upOne);
    }

    private void save(XmlTag xml, String upZero, String upOne) {
        xml.setAttribute(upZero, dataUniqueId);
        xml.setAttribute(upOne, fileName);
    }

    public String getDataUniqueId() {
        return dataUniqueId;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isEmpty() {
    	return dataUniqueId.isEmpty() && fileName.isEmpty();
    }

    /**
     * For prefix Scan the attributes read are Scan_DataUniqueId and Scan_FileName; write uses the
     * same names, so reading with the prefix a write used gives back the same pair.
     */
    public void read(XmlTag xmlTag, String prefix) {
        load(xmlTag, prefix + "_DataUniqueId", prefix + "_FileName");
    }
    
    public void write(XmlTag xmlTag, String prefix) {
        save(xmlTag, prefix + "_DataUniqueId", prefix + "_FileName");
    }

    @Override
    public String toString() {
        String result = "DataUniqueId = [" + dataUniqueId + "], FileName = [" + fileName + "]";
       
        return result;
    }
}
