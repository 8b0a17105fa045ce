/*
 * Holds a course's id, name and image, plus its video count, amount and points, all readable and
 * writable.
 */
package ec.unomas.network.models;

/** A course. */
public class Courses {
    private String id = "";
    private String name = "";
    private String image = "";
    /**
     * videos is an int count starting at 0; amount and puntos are doubles starting at 0.0.
     */
    private int videos;
    private double amount;
    /**
     * puntos is a double here, as in Item and Network and unlike Combo's int puntos, so course
     * points can be fractional.
     */
    private double puntos;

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

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getVideos() {
        return videos;
    }

    public void setVideos(int videos) {
        this.videos = videos;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getPuntos() {
        return puntos;
    }

    public void setPuntos(double puntos) {
        this.puntos = puntos;
    }
}
