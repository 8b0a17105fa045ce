/*
 * Immutable name/value pair fixed by the constructor, unlike Dict, whose fields can change after
 * creation.
 */
package ec.unomas.network.models;

/** A name/value row to show. */
public class Info {
    private String name = "";
    private String value = "";

    public Info(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
