/*
 * Immutable switch row: code, name and on/off state are fixed at construction and only read
 * afterward.
 */
package ec.unomas.network.models;

/** A tracker setting shown as a switch. */
public class CarConfig {
    private String code = "";
    private String name = "";
    private boolean enable;

    public CarConfig(String code, String name, boolean enable) {
        this.code = code;
        this.name = name;
        this.enable = enable;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * Named getEnable rather than isEnable, so code expecting the is-prefix convention will not
     * find it.
     */
    public boolean getEnable() {
        return enable;
    }
}
