/*
 * Stores one support ticket: user and department ids, subject, message, an attachment reference,
 * its estado, the employee id and the creation time. Every field is a String that starts empty, so
 * ids and timestamps are kept as text, and a getter returns null only after a setter has stored
 * null.
 */
package ec.unomas.network.models;

/** A support ticket. */
public class Support {
    private String id = "";
    private String userId = "";
    private String supportDepartmentId = "";
    private String subject = "";
    private String message = "";
    /**
     * attachment holds a single text reference, so in this model a ticket carries at most one
     * attachment.
     */
    private String attachment = "";
    /**
     * estado is free text, and no set of allowed values is enforced here.
     */
    private String estado = "";
    private String employeeId = "";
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

    public void setSupportDepartmentId(String supportDepartmentId) {
        this.supportDepartmentId = supportDepartmentId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }
}
