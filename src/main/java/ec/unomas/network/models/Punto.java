/*
 * Records one points entry: a numeric value with description and motivo text, the comisionable
 * flag and the owning user, each set on its own through setters.
 */
package ec.unomas.network.models;

/** A points entry. */
public class Punto {
    private String id = "";
    /**
     * value is a double, so fractional points are kept, and a negative value is stored as given
     * without checks.
     */
    private double value;
    private String description = "";
    private String motivo = "";
    private boolean comisionable;
    /**
     * user stays null until setUser is called.
     */
    private User user;

    public void setId(String id) {
        this.id = id;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMotivo() {
        return motivo;
    }

    public void setMotivo(String motivo) {
        this.motivo = motivo;
    }

    public boolean isComisionable() {
        return comisionable;
    }

    public void setComisionable(boolean comisionable) {
        this.comisionable = comisionable;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
