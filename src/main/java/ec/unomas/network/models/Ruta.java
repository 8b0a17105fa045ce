/*
 * Describes a named place as a center point in double lat and lng plus an integer radio, with an
 * id and a code. The class itself runs no distance or containment test.
 */
package ec.unomas.network.models;

/** A place with a radius for a tracker. */
public class Ruta {
    private String id = "";
    private String name = "";
    private String code = "";
    /**
     * radio is an int, so fractional values cannot be stored, and this class fixes no unit for it.
     */
    private int radio;
    private double lat;
    private double lng;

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

    public void setCode(String code) {
        this.code = code;
    }

    public int getRadio() {
        return radio;
    }

    public void setRadio(int radio) {
        this.radio = radio;
    }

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
}
