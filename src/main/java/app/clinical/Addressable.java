/*
 * Declares a getter and a setter for each of nine address parts, from house name, house number and
 * road through locality, post town, post code and county to community and neighbourhood, so an
 * address can be read or written one part at a time.
 */
package app.clinical;

/**
 * Something that holds the parts of a postal address.
 */
public interface Addressable
{
    String getHouseName();

    String getHouseNumber();

    String getRoad();

    String getLocality();

    String getPostTown();

    String getPostCode();

    String getCounty();

    String getCommunity();

    String getNeighbourhood();

    void setHouseName(String houseName);

    void setHouseNumber(String houseNumber);

    void setRoad(String road);

    void setLocality(String locality);

    void setPostTown(String postTown);

    void setPostCode(String postCode);

    void setCounty(String county);

    void setCommunity(String community);

    void setNeighbourhood(String neighbourhood);
}
