/*
 * Declares getter and setter pairs for each part of a postal address, from house name and number
 * through road, locality, neighbourhood, community, post town, county and postcode, each held as a
 * string.
 */
package app.clinical;

public interface AddressAccess
{
    String getCommunity();

    String getCounty();

    String getHouseName();

    String getHouseNumber();

    String getLocality();

    String getNeighbourhood();

    String getPostCode();

    String getPostTown();

    String getRoad();

    void setCommunity(String community);

    void setCounty(String county);

    void setHouseName(String houseName);

    void setHouseNumber(String houseNumber);

    void setLocality(String locality);

    void setNeighbourhood(String neighbourhood);

    void setPostCode(String postCode);

    void setPostTown(String postTown);

    void setRoad(String road);
}
