/*
 * Immutable grid tile: image, code and name are fixed by the constructor and are only read
 * afterward.
 */
package ec.unomas.network.models;

/** A tile of the tracking modules grid. */
public class App {
    private int image;
    private String code = "";
    private String name = "";

    /**
     * Arguments are stored as given, so a null code or name replaces the empty defaults.
     */
    public App(int image, String code, String name) {
        this.image = image;
        this.code = code;
        this.name = name;
    }

    public int getImage() {
        return image;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
