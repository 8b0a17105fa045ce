/*
 * Keeps one order line as plain mutable fields: the item, a quantity, unit and total prices, and a
 * discount, with no computation between them.
 */
package ec.unomas.network.models;

/** One line of an order (item and quantity). */
public class PedidoDetalle {
    private Item item;
    private double cantidad;
    private double precioUnitario;
    private double precioTotal;
    private double descuento;

    public Item getItem() {
        return item;
    }

    public void setItem(Item item) {
        this.item = item;
    }

    public double getCantidad() {
        return cantidad;
    }

    public void setCantidad(double cantidad) {
        this.cantidad = cantidad;
    }

    public double getPrecioUnitario() {
        return precioUnitario;
    }

    public void setPrecioUnitario(double precioUnitario) {
        this.precioUnitario = precioUnitario;
    }

    /**
     * The total is stored exactly as set and is not derived here from quantity times unit price,
     * so nothing in this class keeps the two consistent.
     */
    public double getPrecioTotal() {
        return precioTotal;
    }

    public void setPrecioTotal(double precioTotal) {
        this.precioTotal = precioTotal;
    }

    public double getDescuento() {
        return descuento;
    }
}
