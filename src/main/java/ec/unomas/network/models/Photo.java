/*
 * Stores one photo's file name, which starts as an empty string rather than null.
 */
package ec.unomas.network.models;

/** A photo file. */
public class Photo {
    private String filename = "";

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
}
