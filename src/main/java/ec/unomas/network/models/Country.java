/*
 * Holds a country's id, name, code and iso text; id and name are readable, while code and iso can
 * only be set.
 */
package ec.unomas.network.models;

/** A country. */
public class Country {
    private String id = "";
    private String name = "";
    private String code = "";
    private String iso = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setIso(String iso) {
        this.iso = iso;
    }
}
