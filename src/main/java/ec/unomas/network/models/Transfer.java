/*
 * Stores one transfer request: the amount, the target BankAccount, estado text, a transfered text
 * and the taken flag.
 */
package ec.unomas.network.models;

/** A bank transfer request. */
public class Transfer {
    private String id = "";
    private String estado = "";
    /**
     * transfered is a String, not a boolean or a date, so it holds whatever text the setter
     * received.
     */
    private String transfered = "";
    private double amount;
    private boolean taken;
    /**
     * bankAccount stays null until setBankAccount is called, so reading its members needs a null
     * check.
     */
    private BankAccount bankAccount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getTransfered() {
        return transfered;
    }

    public void setTransfered(String transfered) {
        this.transfered = transfered;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public boolean isTaken() {
        return taken;
    }

    public void setTaken(boolean taken) {
        this.taken = taken;
    }

    public BankAccount getBankAccount() {
        return bankAccount;
    }

    public void setBankAccount(BankAccount bankAccount) {
        this.bankAccount = bankAccount;
    }
}
