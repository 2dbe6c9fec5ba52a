/*
 * Getter and setter pairs for the parts of a postal address, from house name and number through
 * road, locality and post town to county, plus the whole address held as one string.
 */
package app.clinical;

public interface AddressFields {
	public String getFullAddress();
	public void setFullAddress(String address);
	
	public String getCounty();
	public void setCounty(String region);
	
	public String getPostTown();
	public void setPostTown(String town);
	
	public String getHouseName();
	public void setHouseName(String name);
	
	public String getHouseNumber();
	public void setHouseNumber(String number);
	
	public String getLocality();
	public void setLocality(String locality);
	
	public String getRoad();
	public void setRoad(String road);	
}
