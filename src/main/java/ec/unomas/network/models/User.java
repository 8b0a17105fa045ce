/*
 * Represents a network user: login data, names, a Group and a Profile, a Network position, and a
 * list of child users that forms a tree. group and profile start as fresh empty objects, so their
 * members can be read at once, while network starts null.
 */
package ec.unomas.network.models;

import java.util.ArrayList;
import java.util.List;

/** A user of the network with profile, group and network position. */
public class User {
    private String id = "";
    private String authToken = "";
    private String username = "";
    private String firstName = "";
    private String lastName = "";
    private String email = "";
    private String password = "";
    /**
     * group has a getter but no setter, so callers change the group by changing the object it
     * returns.
     */
    private Group group = new Group();
    private Profile profile = new Profile();
    private Network network;
    /**
     * childrens starts as an empty list. getChildrens returns the list itself, so adding to it
     * changes this user's children, and setChildrens stores the given list without copying it.
     */
    private List<User> childrens = new ArrayList<>();

    /**
     * Joins the first and last name with one space and trims the ends: first "A" with an empty
     * last name gives "A", and two empty names give "". A null name is joined as the text null.
     */
    public String getFullname() {
        return (firstName + " " + lastName).trim();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Group getGroup() {
        return group;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public Network getNetwork() {
        return network;
    }

    public void setNetwork(Network network) {
        this.network = network;
    }

    public List<User> getChildrens() {
        return childrens;
    }

    public void setChildrens(List<User> childrens) {
        this.childrens = childrens;
    }
}
