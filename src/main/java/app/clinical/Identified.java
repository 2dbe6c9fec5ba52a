package app.clinical;

/**
 * An entity exposing an identifier, organisation, address details and description.
 */
public interface Identified {
    String getIdentifier();

    Organisation getOrganisation();

    AddressDetails getAddressDetails();

    String getDescription();
}
