/*
 * Holds a postal address as nine string fields that start empty, and renders it as a list of
 * lines, a comma-separated string or CRLF-separated text. Which fields appear, and in what order,
 * depends on AccessRules.isOnlineLogin(): online login uses collectLines, otherwise
 * collectLegacyLines. Both pass each field through addIfPresent, so blank parts drop out. XML
 * reading and writing is handed to NavigationUtils, and the full-address accessors read and write
 * only the post code field.
 */
package app.clinical;

public final class AddressDetails extends ClinicalEntity implements Addressable, AddressFields {

  private String houseNumber = "";
  private String road = "";
  private String locality = "";
  private String postTown = "";
  private String county = "";
  private String postCode = "";
  private String houseName = "";
  private String community = "";
  private String neighbourhood = "";

  /**
   * Appends the trimmed line only when it has non-blank content, so a null, empty or all-space
   * field adds nothing to the output.
   */
  private void addIfPresent(String line, SmartList<String> values) {
    if (line == null) {
      return;
    }
    String trimmed = line.trim();
    if (!StringUtils.isBlank(trimmed)) {
      values.add(trimmed);
    }
  }


  /**
   * Splits the text into lines and lets AddressParser assign them to fields; any field it leaves
   * alone stays empty.
   */
  public static AddressDetails fromString(String fullAddress) {
    AddressDetails fields = new AddressDetails();
    AddressParser.setAddressFromLines(fields, StringUtils.splitLines(fullAddress));
    return fields;
  }

  /**
   * Online-login order puts the post code first and the house name last. House number and county
   * are never included; the single-line form also drops locality, road and community.
   */
  private SmartList<String> collectLines(boolean isSingleLine) {
    SmartList<String> values = new SmartList<String>();
    addIfPresent(postCode, values);
    addIfPresent(postTown, values);
    if (!isSingleLine) {
      addIfPresent(locality, values);
      addIfPresent(road, values);
      addIfPresent(community, values);
    }
    addIfPresent(neighbourhood, values);
    addIfPresent(houseName, values);
    return values;
  }

  /**
   * Legacy order puts the house name first and the post code last. House number and road share one
   * line: if only one is set, the trim leaves it alone, and if both are empty the lone space is
   * dropped. Community and neighbourhood are never included; the single-line form drops locality
   * and county.
   */
  private SmartList<String> collectLegacyLines(boolean isSingleLine) {
    SmartList<String> values = new SmartList<>();
    addIfPresent(houseName, values);
    String houseAndRoad = houseNumber + " " + road;
    addIfPresent(houseAndRoad, values);
    if (!isSingleLine) {
      addIfPresent(locality, values);
    }
    addIfPresent(postTown, values);
    if (!isSingleLine) {
      addIfPresent(county, values);
    }
    addIfPresent(postCode, values);
    return values;
  }

  @Override
  public void readFields(XmlTag address) {
    NavigationUtils.readAddress(address, this);
  }

  @Override
  public String getFullAddress() {
    return getPostCode();
  }

  /**
   * The forTransmission flag does not change what is written.
   */
  @Override
  public void writeFields(XmlTag xml, boolean forTransmission) {
    NavigationUtils.writeAddress(xml, this);
  }

  public String getCommaSeparated() {
    return getCommaSeparated(false);
  }

  /**
   * Example in legacy mode with house number "12", road "R", locality "L", post town "T", county
   * "C" and post code "P": the single-line form gives "12 R, T, P", and the full form gives "12 R,
   * L, T, C, P".
   */
  public String getCommaSeparated(boolean isSingleLine) {
    SmartList<String> lines = getLines(isSingleLine);
    return SmartList.join(lines, ", ");
  }

  public SmartList<String> getLines() {
    return getLines(false);
  }

  public SmartList<String> getLines(boolean isSingleLine) {
    if (AccessRules.isOnlineLogin()) {
      return collectLines(isSingleLine);
    } else {
      return collectLegacyLines(isSingleLine);
    }
  }

  public String getMultiLine() {
    SmartList<String> lines = getLines();
    String multiLine = SmartList.join(lines, "\r\n");
    return multiLine;
  }

  /**
   * A null argument matches only when every field here is empty; otherwise all nine fields must
   * compare equal through StringUtils.areEqual.
   */
  public boolean matchesAddress(AddressDetails address) {
    if (address == null) {
      return this.isEmpty();
    }
    return StringUtils.areEqual(houseNumber, address.houseNumber)
      && StringUtils.areEqual(road, address.road)
      && StringUtils.areEqual(locality, address.locality)
      && StringUtils.areEqual(postTown, address.postTown)
      && StringUtils.areEqual(county, address.county)
      && StringUtils.areEqual(postCode, address.postCode)
      && StringUtils.areEqual(houseName, address.houseName)
      && StringUtils.areEqual(community, address.community)
      && StringUtils.areEqual(neighbourhood, address.neighbourhood);
  }
  
  public boolean isEmpty() {
    return StringUtils.isEmpty(houseNumber)
      && StringUtils.isEmpty(houseName)
      && StringUtils.isEmpty(road)
      && StringUtils.isEmpty(locality)
      && StringUtils.isEmpty(postTown)
      && StringUtils.isEmpty(county)
      && StringUtils.isEmpty(postCode)
      && StringUtils.isEmpty(community)
      && StringUtils.isEmpty(neighbourhood);
  }

  @Override
  public String getCommunity() {
    return community;
  }

  @Override
  public String getCounty() {
    return county;
  }

  @Override
  public String getHouseName() {
    return houseName;
  }

  @Override
  public String getHouseNumber() {
    return houseNumber;
  }

  @Override
  public String getLocality() {
    return locality;
  }

  @Override
  public String getNeighbourhood() {
    return neighbourhood;
  }

  @Override
  public String getPostCode() {
    return postCode;
  }

  @Override
  public String getPostTown() {
    return postTown;
  }

  @Override
  public String getRoad() {
    return road;
  }

  @Override
  public void setFullAddress(String address) {
    setPostCode(address);
  }

  @Override
  public String getTagName() {
    return "Address";
  }

  @Override
  public ClinicalEntity newEmptyInstance() {
    return new AddressDetails();
  }

  @Override
  public void setCommunity(String community) {
    this.community = community;
  }

  @Override
  public void setCounty(String county) {
    this.county = county;
  }

  @Override
  public void setHouseName(String houseName) {
    this.houseName = houseName;
  }

  @Override
  public void setHouseNumber(String houseNumber) {
    this.houseNumber = houseNumber;
  }

  @Override
  public void setLocality(String locality) {
    this.locality = locality;
  }

  @Override
  public void setNeighbourhood(String neighbourhood) {
    this.neighbourhood = neighbourhood;
  }

  @Override
  public void setPostCode(String postCode) {
    this.postCode = postCode;
  }

  @Override
  public void setPostTown(String postTown) {
    this.postTown = postTown;
  }

  @Override
  public void setRoad(String road) {
    this.road = road;
  }

}
