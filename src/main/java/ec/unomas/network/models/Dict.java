/*
 * Mutable name/value pair of strings; Notification keeps a list of these as its extra data.
 */
package ec.unomas.network.models;

/** A name/value pair. */
public class Dict {
    private String name = "";
    private String value = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
