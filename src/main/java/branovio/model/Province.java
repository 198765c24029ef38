/*
 * Read-only row of the bundled address data; AddressView strips its cities before storing it in an
 * Address.
 */
package branovio.model;

/**
 * A province of the bundled address data, with its cities.
 */
public class Province {
    private String ID;
    private String title;
    private City[] cities;

    public String getID() {
        return ID;
    }

    public String getTitle() {
        return title;
    }

    public City[] getCities() {
        return cities;
    }
}
