/*
 * Holds a user's network record: code, level, left, right and total points, direct and side text,
 * active and registered flags, sponsored count and creation text. It also links the plan (a Combo)
 * and a Rango. Strings start empty, numbers at zero, flags false and the two links null.
 */
package ec.unomas.network.models;

/** A user's position in the network. */
public class Network {
    private String code = "";
    /**
     * nivel can be set but has no getter.
     */
    private String nivel = "";
    /**
     * puntosLeft, puntosRight and puntos are stored separately; puntos is not computed from the
     * other two here, so all three must be set.
     */
    private double puntosLeft;
    private double puntosRight;
    private double puntos;
    private String directo = "";
    private boolean active;
    /**
     * plan and rango start null until set, so getPlan and getRango may return null for a record
     * read before they are filled.
     */
    private Combo plan;
    private Rango rango;
    private boolean registered;
    private int patrocinados;
    /**
     * lado is free text, and its value is never checked.
     */
    private String lado = "";
    private String created = "";

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setNivel(String nivel) {
        this.nivel = nivel;
    }

    public double getPuntosLeft() {
        return puntosLeft;
    }

    public void setPuntosLeft(double puntosLeft) {
        this.puntosLeft = puntosLeft;
    }

    public double getPuntosRight() {
        return puntosRight;
    }

    public void setPuntosRight(double puntosRight) {
        this.puntosRight = puntosRight;
    }

    public double getPuntos() {
        return puntos;
    }

    public void setPuntos(double puntos) {
        this.puntos = puntos;
    }

    public String getDirecto() {
        return directo;
    }

    public void setDirecto(String directo) {
        this.directo = directo;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Combo getPlan() {
        return plan;
    }

    public void setPlan(Combo plan) {
        this.plan = plan;
    }

    public Rango getRango() {
        return rango;
    }

    public void setRango(Rango rango) {
        this.rango = rango;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public int getPatrocinados() {
        return patrocinados;
    }

    public void setPatrocinados(int patrocinados) {
        this.patrocinados = patrocinados;
    }

    public String getLado() {
        return lado;
    }

    public void setLado(String lado) {
        this.lado = lado;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }
}
