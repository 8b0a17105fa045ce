/*
 * Holds only a user id, empty until set, readable and writable.
 */
package ec.unomas.network.models;

/** A friend to share with. */
public class Friend {
    private String userId = "";

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
