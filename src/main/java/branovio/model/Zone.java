/*
 * Read-only zone row of the bundled data: an ID and a title.
 */
package branovio.model;

/**
 * A zone (neighbourhood) of a city in the bundled address data.
 */
public class Zone {
    private String ID;
    private String title;

    public String getID() {
        return ID;
    }

    public String getTitle() {
        return title;
    }
}
