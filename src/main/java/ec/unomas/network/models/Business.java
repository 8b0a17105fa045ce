/*
 * Holds a store's profile: identity text, contact and social links, coordinates, two cost values,
 * rank, follower count, seven feature flags, and links to its City and BusinessType. Most fields
 * are write-only; only id, name, logo, account, currency, activity and image can be read back.
 * Strings default to empty, numbers to zero, flags to false, and the two object links to null.
 */
package ec.unomas.network.models;

/** A business (store) of the network. */
public class Business {
    private String id = "";
    private String name = "";
    private String logo = "";
    private String account = "";
    private String description = "";
    /**
     * moneda and currency are separate fields; only currency has a getter, so setMoneda never
     * changes what getCurrency returns.
     */
    private String moneda = "";
    private String currency = "";
    private String activity = "";
    private String image = "";
    /**
     * ruc, address and the contact and social fields below are write-only; nothing in this class
     * reads them back.
     */
    private String ruc = "";
    private String address = "";
    private String email = "";
    private String phone = "";
    private String facebook = "";
    private String twitter = "";
    private String youtube = "";
    private String googlePlus = "";
    private String instagram = "";
    private String whatsapp = "";
    /**
     * lat and lng start at 0.0 and have no getters.
     */
    private double lat;
    private double lng;
    /**
     * costoLocal, costoInterprovincial and rank are doubles that start at 0.0 and are write-only.
     */
    private double costoLocal;
    private double costoInterprovincial;
    private double rank;
    private int followers;
    /**
     * All seven flags default to false and can only be set.
     */
    private boolean homeDelivery;
    private boolean takesCc;
    private boolean verified;
    private boolean wh247;
    private boolean enableChat;
    private boolean enableBuy;
    private boolean winner;
    /**
     * city and businessType start null, unlike the empty-string fields, and can only be set.
     */
    private City city;
    private BusinessType businessType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setMoneda(String moneda) {
        this.moneda = moneda;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setRuc(String ruc) {
        this.ruc = ruc;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public void setYoutube(String youtube) {
        this.youtube = youtube;
    }

    public void setGooglePlus(String googlePlus) {
        this.googlePlus = googlePlus;
    }

    public void setInstagram(String instagram) {
        this.instagram = instagram;
    }

    public void setWhatsapp(String whatsapp) {
        this.whatsapp = whatsapp;
    }

    /**
     * Stores the value unchecked, so latitudes outside -90 to 90 are accepted.
     */
    public void setLat(double lat) {
        this.lat = lat;
    }

    /**
     * Likewise unchecked; longitudes outside -180 to 180 are kept as given.
     */
    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setCostoLocal(double costoLocal) {
        this.costoLocal = costoLocal;
    }

    public void setCostoInterprovincial(double costoInterprovincial) {
        this.costoInterprovincial = costoInterprovincial;
    }

    public void setRank(double rank) {
        this.rank = rank;
    }

    /**
     * Any int is stored, including negative counts.
     */
    public void setFollowers(int followers) {
        this.followers = followers;
    }

    public void setHomeDelivery(boolean homeDelivery) {
        this.homeDelivery = homeDelivery;
    }

    public void setTakesCc(boolean takesCc) {
        this.takesCc = takesCc;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setWh247(boolean wh247) {
        this.wh247 = wh247;
    }

    public void setEnableChat(boolean enableChat) {
        this.enableChat = enableChat;
    }

    public void setEnableBuy(boolean enableBuy) {
        this.enableBuy = enableBuy;
    }

    public void setWinner(boolean winner) {
        this.winner = winner;
    }

    public void setCity(City city) {
        this.city = city;
    }

    public void setBusinessType(BusinessType businessType) {
        this.businessType = businessType;
    }
}
