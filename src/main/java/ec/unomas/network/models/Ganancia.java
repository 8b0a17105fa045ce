/*
 * Holds one earning record: its hash, type, source and creation text, the umc and usd strings, and
 * links to the User and Business involved.
 */
package ec.unomas.network.models;

/** An earning / transaction. */
public class Ganancia {
    /**
     * id is write-only; nothing in this class reads it back.
     */
    private String id = "";
    private String hash = "";
    private String type = "";
    /**
     * umc is write-only while usd has a getter, and both are strings, so any arithmetic on them
     * needs parsing first.
     */
    private String umc = "";
    private String usd = "";
    private String source = "";
    private String created = "";
    /**
     * user and business start null and either may stay unset, so check them before reading through
     * them.
     */
    private User user;
    private Business business;

    public void setId(String id) {
        this.id = id;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUmc(String umc) {
        this.umc = umc;
    }

    public String getUsd() {
        return usd;
    }

    public void setUsd(String usd) {
        this.usd = usd;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Business getBusiness() {
        return business;
    }

    public void setBusiness(Business business) {
        this.business = business;
    }
}
