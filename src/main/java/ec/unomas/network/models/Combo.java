/*
 * Holds a subscription plan's display data (name, color, description), its value and quantity,
 * sale price, points, four percentage rates and three flags. Only some fields can be read back:
 * plan, precioVenta, puntos and the percentage rates are write-only. Strings start empty, numbers
 * at zero and flags false.
 */
package ec.unomas.network.models;

/** A subscription plan. */
public class Combo {
    private String id = "";
    private String plan = "";
    private String color = "";
    private String name = "";
    private String description = "";
    /**
     * valor is a double while cantidad is an int, so a quantity cannot be fractional.
     */
    private double valor;
    private int cantidad;
    private double precioVenta;
    private int puntos;
    /**
     * The four percentage rates are ints, so they hold whole numbers only: 12 stays 12, and a
     * value such as 12.5 must be rounded by the caller before it is set.
     */
    private int porcInvitado;
    private int porcDescuento;
    private int porcComision;
    private int porcBinario;
    private boolean renewal;
    /**
     * Unlike renewal and active, this flag's setter is setIsPromo, matching the field name rather
     * than the getter isPromo().
     */
    private boolean isPromo;
    private boolean active;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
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

    public double getValor() {
        return valor;
    }

    public void setValor(double valor) {
        this.valor = valor;
    }

    public int getCantidad() {
        return cantidad;
    }

    public void setCantidad(int cantidad) {
        this.cantidad = cantidad;
    }

    public void setPrecioVenta(double precioVenta) {
        this.precioVenta = precioVenta;
    }

    public void setPuntos(int puntos) {
        this.puntos = puntos;
    }

    public void setPorcInvitado(int porcInvitado) {
        this.porcInvitado = porcInvitado;
    }

    public void setPorcDescuento(int porcDescuento) {
        this.porcDescuento = porcDescuento;
    }

    public void setPorcComision(int porcComision) {
        this.porcComision = porcComision;
    }

    public void setPorcBinario(int porcBinario) {
        this.porcBinario = porcBinario;
    }

    public boolean isRenewal() {
        return renewal;
    }

    public void setRenewal(boolean renewal) {
        this.renewal = renewal;
    }

    public boolean isPromo() {
        return isPromo;
    }

    public void setIsPromo(boolean isPromo) {
        this.isPromo = isPromo;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
