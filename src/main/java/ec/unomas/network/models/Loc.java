/*
 * Holds one route point: latitude and longitude as doubles, with speed and creation time kept as
 * text.
 */
package ec.unomas.network.models;

/** One point of a tracker's route history. */
public class Loc {
    /**
     * Both coordinates start at 0.0 until set.
     */
    private double lat;
    private double lng;
    /**
     * speed is a string, so it must be parsed before any numeric comparison.
     */
    private String speed = "";
    private String created = "";

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }
}
