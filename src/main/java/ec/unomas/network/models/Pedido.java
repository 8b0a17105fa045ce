/*
 * Holds an order: its identity and description text, date, delivery and status strings, currency,
 * total amount, coordinates, and the Business it belongs to. Strings start empty, numbers at zero
 * and business null.
 */
package ec.unomas.network.models;

/** An order. */
public class Pedido {
    private String id = "";
    private String code = "";
    private String image = "";
    private String description = "";
    private String observacion = "";
    /**
     * fecha and created are separate plain-text fields; only fecha has a getter.
     */
    private String fecha = "";
    private String delivery = "";
    /**
     * delivery is write-only, while deliveryStatus and estado are readable; all three are
     * unchecked strings.
     */
    private String deliveryStatus = "";
    private String estado = "";
    private String created = "";
    /**
     * moneda is stored as text beside importeTotal; nothing here formats or converts the amount.
     */
    private String moneda = "";
    private double importeTotal;
    /**
     * lat and lng start at 0.0 and are write-only, so nothing read through this class exposes the
     * order's location.
     */
    private double lat;
    private double lng;
    /**
     * business starts null until setBusiness runs, so readers of getBusiness must handle a missing
     * store.
     */
    private Business business;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setObservacion(String observacion) {
        this.observacion = observacion;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public void setDelivery(String delivery) {
        this.delivery = delivery;
    }

    public String getDeliveryStatus() {
        return deliveryStatus;
    }

    public void setDeliveryStatus(String deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getMoneda() {
        return moneda;
    }

    public void setMoneda(String moneda) {
        this.moneda = moneda;
    }

    public double getImporteTotal() {
        return importeTotal;
    }

    public void setImporteTotal(double importeTotal) {
        this.importeTotal = importeTotal;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public Business getBusiness() {
        return business;
    }

    public void setBusiness(Business business) {
        this.business = business;
    }
}
