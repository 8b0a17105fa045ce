/*
 * Carries one feed post as mutable fields: text content, media references, the owning business and
 * a view counter. Every String field starts empty, so a getter returns null only after a setter
 * has stored null.
 */
package ec.unomas.network.models;

/** A news feed post. */
public class Post {
    private String id = "";
    private String type = "";
    /**
     * The business reference has no default and stays null until setBiz is called, unlike the
     * String fields.
     */
    private Business biz;
    private String title = "";
    private String slug = "";
    private String description = "";
    private String photo = "";
    /**
     * The media fields are independent, and nothing here enforces that only one of the video ids
     * is set.
     */
    private String youtubeId = "";
    private String vimeoId = "";
    private String vimeoImage = "";
    private int views;
    /**
     * createdAt is kept as text exactly as given, with no date parsing or validation in this
     * class.
     */
    private String createdAt = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Business getBiz() {
        return biz;
    }

    public void setBiz(Business biz) {
        this.biz = biz;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getYoutubeId() {
        return youtubeId;
    }

    public void setYoutubeId(String youtubeId) {
        this.youtubeId = youtubeId;
    }

    public void setVimeoId(String vimeoId) {
        this.vimeoId = vimeoId;
    }

    public String getVimeoImage() {
        return vimeoImage;
    }

    public void setVimeoImage(String vimeoImage) {
        this.vimeoImage = vimeoImage;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }
}
