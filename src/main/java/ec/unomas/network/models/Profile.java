/*
 * Gathers a user's personal data: contact details, social links, place of residence, profession,
 * coordinates and a rank. The text fields start empty, while the Country, Province, City and
 * Profession references start null, so callers must check those before reading their members.
 * Nothing here checks that the province belongs to the country or the city to the province; each
 * reference is set on its own.
 */
package ec.unomas.network.models;

/** Personal data of a user. */
public class Profile {
    /**
     * phone and whatsapp are separate fields, and neither is copied from the other.
     */
    private String phone = "";
    private String deviceId = "";
    private String gender = "";
    private String lang = "";
    /**
     * No link is kept between the three place references, so setting a new country does not clear
     * an older province or city.
     */
    private Country country;
    private Province province;
    private City city;
    /**
     * Profession starts null, unlike the String fields, so getProfession().getName() on a new
     * Profile throws NullPointerException until setProfession is called.
     */
    private Profession profession;
    private String whatsapp = "";
    private String avatar = "";
    private String estadoCivil = "";
    /**
     * cedula and estadoCivil are stored as given, with no format checks.
     */
    private String cedula = "";
    private String address = "";
    private String aboutMe = "";
    /**
     * dateOfBirth is kept as text, with no parsing or range check in this class.
     */
    private String dateOfBirth = "";
    /**
     * The website and social fields hold whatever text was set, with no URL building or validation
     * here.
     */
    private String website = "";
    private String facebook = "";
    private String linkedin = "";
    private String twitter = "";
    private String youtube = "";
    private String instagram = "";
    private String style = "";
    private String hash = "";
    /**
     * lat and lng are float, so they keep only about seven significant digits, less than the
     * double coordinates in Ruta and Tracker.
     */
    private float lat;
    private float lng;
    private double rank;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public Province getProvince() {
        return province;
    }

    public void setProvince(Province province) {
        this.province = province;
    }

    public City getCity() {
        return city;
    }

    public void setCity(City city) {
        this.city = city;
    }

    public Profession getProfession() {
        return profession;
    }

    public void setProfession(Profession profession) {
        this.profession = profession;
    }

    public String getWhatsapp() {
        return whatsapp;
    }

    public void setWhatsapp(String whatsapp) {
        this.whatsapp = whatsapp;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getEstadoCivil() {
        return estadoCivil;
    }

    public void setEstadoCivil(String estadoCivil) {
        this.estadoCivil = estadoCivil;
    }

    public String getCedula() {
        return cedula;
    }

    public void setCedula(String cedula) {
        this.cedula = cedula;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAboutMe() {
        return aboutMe;
    }

    public void setAboutMe(String aboutMe) {
        this.aboutMe = aboutMe;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getFacebook() {
        return facebook;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public String getLinkedin() {
        return linkedin;
    }

    public void setLinkedin(String linkedin) {
        this.linkedin = linkedin;
    }

    public String getTwitter() {
        return twitter;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public String getYoutube() {
        return youtube;
    }

    public void setYoutube(String youtube) {
        this.youtube = youtube;
    }

    public String getInstagram() {
        return instagram;
    }

    public void setInstagram(String instagram) {
        this.instagram = instagram;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setLat(float lat) {
        this.lat = lat;
    }

    public void setLng(float lng) {
        this.lng = lng;
    }

    public void setRank(double rank) {
        this.rank = rank;
    }
}
