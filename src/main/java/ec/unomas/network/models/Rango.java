/*
 * Stores a rank's name as a String that starts empty, so it is never null by default.
 */
package ec.unomas.network.models;

/** A rank. */
public class Rango {
    private String name = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
