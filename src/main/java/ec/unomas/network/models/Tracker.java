/*
 * Describes a GPS tracker: its identity, its last reported position and state, and the owning
 * user's id. lat, lng and speed are doubles starting at 0.0, so a tracker that has never reported
 * reads as being at 0,0 with zero speed. trackedAt stays empty until it is set, which tells such a
 * tracker apart.
 */
package ec.unomas.network.models;

/** A GPS tracker device. */
public class Tracker {
    private String id = "";
    /**
     * tipo is free text with no fixed set of values here.
     */
    private String tipo = "";
    private String photo = "";
    private String name = "";
    /**
     * imei and phone are Strings, so leading zeros and plus signs are kept.
     */
    private String imei = "";
    private String phone = "";
    private String password = "";
    private double lat;
    private double lng;
    /**
     * speed is a double, and this class fixes no unit for it.
     */
    private double speed;
    /**
     * engine is text, not a flag, so it holds whatever value the setter was given.
     */
    private String engine = "";
    private String trackedAt = "";
    private String userId = "";
    /**
     * isOnline starts false, and setIsOnline is the only way to change it.
     */
    private boolean isOnline;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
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

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public String getEngine() {
        return engine;
    }

    public void setEngine(String engine) {
        this.engine = engine;
    }

    public String getTrackedAt() {
        return trackedAt;
    }

    public void setTrackedAt(String trackedAt) {
        this.trackedAt = trackedAt;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setIsOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }
}
