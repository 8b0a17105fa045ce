/*
 * Holds a spouse's identity and contact details as strings that all start empty; every field
 * except id has a getter and setter.
 */
package ec.unomas.network.models;

/** A user's spouse. */
public class Conyuge {
    /**
     * id can be set but not read back through this class.
     */
    private String id = "";
    private String firstName = "";
    private String lastName = "";
    private String avatar = "";
    /**
     * cedula is stored as a string, so leading zeros survive.
     */
    private String cedula = "";
    private String email = "";
    private String phone = "";
    /**
     * born is kept as text, not a date type, so its format is whatever the setter received; it is
     * never parsed or checked here.
     */
    private String born = "";

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getCedula() {
        return cedula;
    }

    public void setCedula(String cedula) {
        this.cedula = cedula;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getBorn() {
        return born;
    }

    public void setBorn(String born) {
        this.born = born;
    }
}
