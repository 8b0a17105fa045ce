/*
 * Holds one commission: an amount, a creation text and the sponsored User it came from. Its id is
 * write-only.
 */
package ec.unomas.network.models;

/** A commission. */
public class Comision {
    private String id = "";
    private double amount;
    private String created = "";
    /**
     * patrocinado starts null, unlike the string fields, so readers must check it before using the
     * user.
     */
    private User patrocinado;

    public void setId(String id) {
        this.id = id;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public User getPatrocinado() {
        return patrocinado;
    }

    public void setPatrocinado(User patrocinado) {
        this.patrocinado = patrocinado;
    }
}
