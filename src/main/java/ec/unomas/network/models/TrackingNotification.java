/*
 * Records one alarm event from a tracker: the command that raised it, its args, the position and
 * the creation time. getTitle turns the command into a Spanish label for display, while the raw
 * command stays available through getCommand.
 */
package ec.unomas.network.models;

/** An alarm notification of a tracker. */
public class TrackingNotification {
    private String id = "";
    private String command = "";
    private String args = "";
    private double lat;
    private double lng;
    private String createdAt = "";

    /**
     * Maps known command codes to fixed labels by exact, case-sensitive match: for example "speed"
     * gives "Exceso de velocidad", while "Speed" or any unknown code falls to the default and
     * comes back unchanged. If setCommand stored null, the switch throws NullPointerException.
     */
    public String getTitle() {
        switch (command) {
            case "panic": return "Alerta de pánico";
            case "low_battery": return "Batería baja";
            case "move": return "Alarma de movimiento";
            case "speed": return "Exceso de velocidad";
            case "stockade": return "Salida del área restringida";
            case "ac_alarm": return "Corte de energía";
            case "door_alarm": return "Alarma de puerta";
            case "sensor_alarm": return "Alarma de sensor";
            case "acc_alarm": return "Alarma de encendido";
            case "accident_alarm": return "Alarma de accidente";
            case "bonnet_alarm": return "Alarma de capó";
            case "footbreak_alarm": return "Alarma de freno";
            case "temperature_alarm": return "Alarma de temperatura";
            case "oil_leak_alarm": return "Fuga de aceite";
            case "dtc": return "Código de falla (DTC)";
            case "service": return "Mantenimiento";
            // An empty command, which is the starting value, returns an empty title.
            default: return command;
        }
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setArgs(String args) {
        this.args = args;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }
}
