/*
 * Holds an investment project's descriptive text, media, token details, unit counts and active
 * flag, each with a getter and setter. Strings start empty, counts at zero and the flag false.
 */
package ec.unomas.network.models;

/** An investment project. */
public class Investment {
    private String id = "";
    private String name = "";
    private String description = "";
    private String image = "";
    private String video = "";
    /**
     * estado is free text, not an enum, so any value the setter receives is kept.
     */
    private String estado = "";
    private String tokenLink = "";
    private String tokenSimbol = "";
    /**
     * total, disponible and adquirido are independent ints; nothing here keeps disponible plus
     * adquirido equal to total, so callers must not assume that.
     */
    private int total;
    private int disponible;
    private int adquirido;
    /**
     * The field isActive is read by is_active() and written by setIsActive, so this getter's name
     * does not follow the isX convention used in the other models.
     */
    private boolean isActive;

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

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getTokenLink() {
        return tokenLink;
    }

    public void setTokenLink(String tokenLink) {
        this.tokenLink = tokenLink;
    }

    public String getTokenSimbol() {
        return tokenSimbol;
    }

    public void setTokenSimbol(String tokenSimbol) {
        this.tokenSimbol = tokenSimbol;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getDisponible() {
        return disponible;
    }

    public void setDisponible(int disponible) {
        this.disponible = disponible;
    }

    public int getAdquirido() {
        return adquirido;
    }

    public void setAdquirido(int adquirido) {
        this.adquirido = adquirido;
    }

    public boolean is_active() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }
}
