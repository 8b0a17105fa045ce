/*
 * Holds only a period name, which is an empty string until set.
 */
package ec.unomas.network.models;

/** A closing period. */
public class Cierre {
    private String name = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
