package app.clinical;

/**
 * An entity exposing an identifier, organisation, address, display name and telephone.
 */
public interface Identified {
    String getIdentifier();

    Organisation getOrganisation();

    AddressDetails getAddress();

    String getDisplayName();

    String getTelephone();
}
