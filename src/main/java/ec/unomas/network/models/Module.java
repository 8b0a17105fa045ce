/*
 * Holds a module's id, code and name; only code can be read back, while id and name are
 * write-only.
 */
package ec.unomas.network.models;

/** A tracking module enabled for the user. */
public class Module {
    private String id = "";
    private String code = "";
    private String name = "";

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }
}
