/*
 * Pairs a bonus name with a numeric value; value is 0.0 until set.
 */
package ec.unomas.network.models;

/** A bonus with its value. */
public class Bono {
    private String name = "";
    private double value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
