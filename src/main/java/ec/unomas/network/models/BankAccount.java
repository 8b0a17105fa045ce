/*
 * Holds one bank account's number, beneficiary, identification and type as strings that start
 * empty, plus a link to its Bank.
 */
package ec.unomas.network.models;

/** A bank account. */
public class BankAccount {
    private String id = "";
    private String account = "";
    private String beneficiario = "";
    private String identification = "";
    private String type = "";
    /**
     * Unlike the string fields, bank starts null until setBank is called, so callers must check it
     * before reading the bank's name or image.
     */
    private Bank bank;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getBeneficiario() {
        return beneficiario;
    }

    public void setBeneficiario(String beneficiario) {
        this.beneficiario = beneficiario;
    }

    public String getIdentification() {
        return identification;
    }

    public void setIdentification(String identification) {
        this.identification = identification;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Bank getBank() {
        return bank;
    }

    public void setBank(Bank bank) {
        this.bank = bank;
    }
}
