/*
 * Holds a bank's id, code, name and image as strings that start empty; only name and image can be
 * read back, while id and code are write-only.
 */
package ec.unomas.network.models;

/** A bank. */
public class Bank {
    private String id = "";
    private String code = "";
    private String name = "";
    private String image = "";

    public void setId(String id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
