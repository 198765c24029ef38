/*
 * Read-only row of the bundled address data; with no setters, its values come from parsing alone,
 * and only the title check adds logic.
 */
package branovio.model;

/**
 * A city of the bundled address data, with its zones.
 */
public class City {
    private String ID;
    private String title;
    private Zone[] zones;

    public String getID() {
        return ID;
    }

    public String getTitle() {
        return title;
    }

    public Zone[] getZones() {
        return zones;
    }

    /**
     * Tehran is told by its title, as the bundled data carries no flag. Only there does the
     * basket offer delivery time slots.
     */
    public boolean isTehran() {
        return "تهران".equals(title);
    }
}
