/*
 * Holds one activation code record as plain mutable fields. Every field is a string that starts
 * empty, so a getter returns null only if a setter was given null.
 */
package ec.unomas.network.models;

/** An activation code. */
public class ActivationCode {
    private String id = "";
    /**
     * userId, like updatedAt, can be set but has no getter, so these values are written but never
     * read back through this class.
     */
    private String userId = "";
    private String code = "";
    private String nro = "";
    private String estado = "";
    private String updatedAt = "";
    private String createdAt = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getNro() {
        return nro;
    }

    public void setNro(String nro) {
        this.nro = nro;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }
}
