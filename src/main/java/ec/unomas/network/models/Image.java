/*
 * Holds an image's pub_id and filename; pub_id is write-only and filename readable, both empty
 * until set.
 */
package ec.unomas.network.models;

/** An image file of an item. */
public class Image {
    private String pub_id = "";
    private String filename = "";

    public void setPub_id(String pub_id) {
        this.pub_id = pub_id;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
}
