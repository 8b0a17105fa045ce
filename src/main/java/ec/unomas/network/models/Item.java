/*
 * Holds a store item: identifying text, prices and points, tax data, a list of images, and links
 * to its category, unit and business. Strings start empty, numbers at zero, and the image list
 * starts as an empty list rather than null.
 */
package ec.unomas.network.models;

import java.util.ArrayList;
import java.util.List;

/** A store item. */
public class Item {
    private String id = "";
    private String code = "";
    private String name = "";
    private String description = "";
    private String pdf = "";
    private String productType = "";
    /**
     * tax is a string while iva is a double; the two are stored independently, and nothing here
     * keeps them consistent.
     */
    private String tax = "";
    private String createdAt = "";
    private double puntos;
    private double costo;
    /**
     * precioVenta and descuento are separate values; no method here applies the discount to the
     * price.
     */
    private double precioVenta;
    private double descuento;
    private double iva;
    private boolean fab;
    /**
     * getImages returns this same list, not a copy, so adding to the result changes the item's
     * images.
     */
    private List<Image> images = new ArrayList<>();
    /**
     * category and unidad can only be set, and business starts null, so readers of getBusiness
     * must handle an item with no business.
     */
    private AssetCategory category;
    private Unidad unidad;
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

    public void setPdf(String pdf) {
        this.pdf = pdf;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getTax() {
        return tax;
    }

    public void setTax(String tax) {
        this.tax = tax;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public double getPuntos() {
        return puntos;
    }

    public void setPuntos(double puntos) {
        this.puntos = puntos;
    }

    public void setCosto(double costo) {
        this.costo = costo;
    }

    public double getPrecioVenta() {
        return precioVenta;
    }

    public void setPrecioVenta(double precioVenta) {
        this.precioVenta = precioVenta;
    }

    public double getDescuento() {
        return descuento;
    }

    public void setDescuento(double descuento) {
        this.descuento = descuento;
    }

    public double getIva() {
        return iva;
    }

    public void setIva(double iva) {
        this.iva = iva;
    }

    public void setFab(boolean fab) {
        this.fab = fab;
    }

    public List<Image> getImages() {
        return images;
    }

    /**
     * Keeps the given reference as is; passing null makes getImages return null afterward.
     */
    public void setImages(List<Image> images) {
        this.images = images;
    }

    public void setCategory(AssetCategory category) {
        this.category = category;
    }

    public void setUnidad(Unidad unidad) {
        this.unidad = unidad;
    }

    public Business getBusiness() {
        return business;
    }

    public void setBusiness(Business business) {
        this.business = business;
    }
}
