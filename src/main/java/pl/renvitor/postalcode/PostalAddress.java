/*
 * Plain holder for a town name and a street name, both null until set, with no checks on the
 * values given.
 */
package pl.renvitor.postalcode;

/**
 * A town and street found for the current location.
 */
public class PostalAddress {

    private String cityName;
    private String streetName;

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getStreetName() {
        return streetName;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }
}
