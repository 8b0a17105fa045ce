/*
 * Holds a notification's id, title, description and image, plus a list of name/value Dict entries
 * for its extra data.
 */
package ec.unomas.network.models;

import java.util.ArrayList;
import java.util.List;

/** A push notification with its extra data. */
public class Notification {
    private String id = "";
    private String title = "";
    private String description = "";
    private String image = "";
    /**
     * data starts as an empty list, and getData returns this same list, so callers can add entries
     * to it directly.
     */
    private List<Dict> data = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public List<Dict> getData() {
        return data;
    }

    /**
     * Keeps the passed reference; null makes getData return null afterward.
     */
    public void setData(List<Dict> data) {
        this.data = data;
    }
}
