/*
 * Keeps a unit's id and name, both starting empty; this class exposes only setters.
 */
package ec.unomas.network.models;

/** The unit of an item. */
public class Unidad {
    private String id = "";
    private String name = "";

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
