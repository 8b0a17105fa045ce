/*
 * Holds a business type's id, code, name and price; every field is write-only, with strings empty
 * and price 0.0 until set.
 */
package ec.unomas.network.models;

/** The type of a business. */
public class BusinessType {
    private String id = "";
    private String code = "";
    private String name = "";
    private double price;

    public void setId(String id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(double price) {
        this.price = price;
    }
}
