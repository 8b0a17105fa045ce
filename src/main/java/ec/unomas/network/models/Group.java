/*
 * Holds a group's id and name; both can be set, but neither can be read back.
 */
package ec.unomas.network.models;

/** The user's group (id and name). */
public class Group {
    private String id = "";
    private String name = "";

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
