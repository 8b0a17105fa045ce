/*
 * Keeps one bonus name with ptsIzq and ptsDer. All three are Strings, so the points are kept as
 * text, and summing or comparing them needs parsing first.
 */
package ec.unomas.network.models;

/** Points of a bonus on each side. */
public class PuntosGrid {
    private String bono = "";
    private String ptsIzq = "";
    private String ptsDer = "";

    public String getBono() {
        return bono;
    }

    public void setBono(String bono) {
        this.bono = bono;
    }

    public String getPtsIzq() {
        return ptsIzq;
    }

    public void setPtsIzq(String ptsIzq) {
        this.ptsIzq = ptsIzq;
    }

    public String getPtsDer() {
        return ptsDer;
    }

    public void setPtsDer(String ptsDer) {
        this.ptsDer = ptsDer;
    }
}
