/*
 * Stores a profession's id and its name in several languages, each as a separate String field that
 * starts empty. There is no fallback between languages: the getter for a language with no value
 * set returns the empty string, so choosing a default name is left to the caller.
 */
package ec.unomas.network.models;

/** A profession with its names in several languages. */
public class Profession {
    private String id = "";
    private String name = "";
    /**
     * femaleEs sits beside name as its own field and is never derived from it.
     */
    private String femaleEs = "";
    private String nameEn = "";
    private String namePt = "";
    private String nameDe = "";
    private String nameFr = "";
    private String nameIt = "";

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFemaleEs() {
        return femaleEs;
    }

    public void setFemaleEs(String femaleEs) {
        this.femaleEs = femaleEs;
    }

    public String getNameEn() {
        return nameEn;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public String getNamePt() {
        return namePt;
    }

    public void setNamePt(String namePt) {
        this.namePt = namePt;
    }

    public String getNameDe() {
        return nameDe;
    }

    public void setNameDe(String nameDe) {
        this.nameDe = nameDe;
    }

    public String getNameFr() {
        return nameFr;
    }

    public void setNameFr(String nameFr) {
        this.nameFr = nameFr;
    }

    public String getNameIt() {
        return nameIt;
    }

    public void setNameIt(String nameIt) {
        this.nameIt = nameIt;
    }
}
