/*
 * Records points removed at a closing: the Cierre they belong to, a type and a value. value is a
 * String, not a number, so any arithmetic on it needs parsing first.
 */
package ec.unomas.network.models;

/** Points removed at a closing. */
public class PuntosEliminados {
    private String id = "";
    private Cierre cierre;
    private String type = "";
    private String value = "";

    public void setId(String id) {
        this.id = id;
    }

    public Cierre getCierre() {
        return cierre;
    }

    public void setCierre(Cierre cierre) {
        this.cierre = cierre;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
