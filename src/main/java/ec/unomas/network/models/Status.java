/*
 * Describes a rank level: its name and grupo, the point thresholds puntosGrupal, puntosMinimo and
 * puntosMaximo, the nuevoDirecto count, viajes and premios text, and a set of bono values. Only
 * the name, the thresholds and nuevoDirecto have getters; the bono fields are written through
 * setters. Nothing here checks that puntosMinimo stays at or below puntosMaximo, or compares a
 * user's points against them.
 */
package ec.unomas.network.models;

/** The next rank and what it takes. */
public class Status {
    private String id = "";
    private String name = "";
    /**
     * grupo is kept as text and has no link to a Group object.
     */
    private String grupo = "";
    /**
     * The three thresholds are doubles starting at 0.0, so an unset Status reads as requiring zero
     * points.
     */
    private double puntosGrupal;
    private double puntosMaximo;
    private double puntosMinimo;
    /**
     * nuevoDirecto is an int count that starts at 0.
     */
    private int nuevoDirecto;
    /**
     * viajes and premios are free text, not lists or amounts.
     */
    private String viajes = "";
    private String premios = "";
    /**
     * The bono values are doubles except bonoUnilevel, which is an int, so a fractional value for
     * it cannot be stored.
     */
    private double bonoBinarioGlobal;
    private double bonoConstructor;
    private double bonoReconocimiento;
    private double bonoPorLinea;
    private double bonoDesafio;
    private double bonoIgualacion;
    private double bonoAplicacion;
    private double bonoCrecimiento;
    private int bonoUnilevel;

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGrupo(String grupo) {
        this.grupo = grupo;
    }

    public double getPuntosGrupal() {
        return puntosGrupal;
    }

    public void setPuntosGrupal(double puntosGrupal) {
        this.puntosGrupal = puntosGrupal;
    }

    public double getPuntosMaximo() {
        return puntosMaximo;
    }

    public void setPuntosMaximo(double puntosMaximo) {
        this.puntosMaximo = puntosMaximo;
    }

    public double getPuntosMinimo() {
        return puntosMinimo;
    }

    public void setPuntosMinimo(double puntosMinimo) {
        this.puntosMinimo = puntosMinimo;
    }

    public int getNuevoDirecto() {
        return nuevoDirecto;
    }

    public void setNuevoDirecto(int nuevoDirecto) {
        this.nuevoDirecto = nuevoDirecto;
    }

    public void setViajes(String viajes) {
        this.viajes = viajes;
    }

    public void setPremios(String premios) {
        this.premios = premios;
    }

    public void setBonoBinarioGlobal(double bonoBinarioGlobal) {
        this.bonoBinarioGlobal = bonoBinarioGlobal;
    }

    public void setBonoConstructor(double bonoConstructor) {
        this.bonoConstructor = bonoConstructor;
    }

    public void setBonoReconocimiento(double bonoReconocimiento) {
        this.bonoReconocimiento = bonoReconocimiento;
    }

    public void setBonoPorLinea(double bonoPorLinea) {
        this.bonoPorLinea = bonoPorLinea;
    }

    public void setBonoDesafio(double bonoDesafio) {
        this.bonoDesafio = bonoDesafio;
    }

    public void setBonoIgualacion(double bonoIgualacion) {
        this.bonoIgualacion = bonoIgualacion;
    }

    public void setBonoAplicacion(double bonoAplicacion) {
        this.bonoAplicacion = bonoAplicacion;
    }

    public void setBonoCrecimiento(double bonoCrecimiento) {
        this.bonoCrecimiento = bonoCrecimiento;
    }

    public void setBonoUnilevel(int bonoUnilevel) {
        this.bonoUnilevel = bonoUnilevel;
    }
}
