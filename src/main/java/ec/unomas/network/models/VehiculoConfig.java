/*
 * Holds a tracker's settings: a list of phone numbers, a time value, a speed flag with a kmh
 * value, and on/off flags for move, arm, stop, quickstop, silent, tracker, lessgprs, lowbattery,
 * extpower and acc. The boolean getters use the get prefix rather than is, and every flag starts
 * false.
 */
package ec.unomas.network.models;

import java.util.ArrayList;

/** Settings of a tracker. */
public class VehiculoConfig {
    private String id = "";
    private String vehiculoId = "";
    /**
     * phones starts as an empty list. setPhones stores the given list itself, so later changes to
     * that list show up here, and this class has no getter for it.
     */
    private ArrayList<String> phones = new ArrayList<>();
    /**
     * time and kmh are boxed Integer and Double values starting at 0 and 0.0. After a setter
     * stores null, unboxing either one in arithmetic throws NullPointerException.
     */
    private Integer time = 0;
    /**
     * The speed flag and kmh are separate fields, so turning speed off does not clear kmh.
     */
    private boolean speed;
    private Double kmh = 0.0;
    private boolean move;
    private boolean arm;
    private boolean stop;
    private boolean quickstop;
    private boolean silent;
    private boolean tracker;
    private boolean lessgprs;
    private boolean lowbattery;
    private boolean extpower;
    /**
     * acc starts false and, unlike the other flags, has only a setter here.
     */
    private boolean acc;

    public void setId(String id) {
        this.id = id;
    }

    public void setVehiculoId(String vehiculoId) {
        this.vehiculoId = vehiculoId;
    }

    public void setPhones(ArrayList<String> phones) {
        this.phones = phones;
    }

    public Integer getTime() {
        return time;
    }

    public void setTime(Integer time) {
        this.time = time;
    }

    public boolean getSpeed() {
        return speed;
    }

    public void setSpeed(boolean speed) {
        this.speed = speed;
    }

    public Double getKmh() {
        return kmh;
    }

    public void setKmh(Double kmh) {
        this.kmh = kmh;
    }

    public boolean getMove() {
        return move;
    }

    public void setMove(boolean move) {
        this.move = move;
    }

    public boolean getArm() {
        return arm;
    }

    public void setArm(boolean arm) {
        this.arm = arm;
    }

    public boolean getStop() {
        return stop;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

    public boolean getQuickstop() {
        return quickstop;
    }

    public void setQuickstop(boolean quickstop) {
        this.quickstop = quickstop;
    }

    public boolean getSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean getTracker() {
        return tracker;
    }

    public void setTracker(boolean tracker) {
        this.tracker = tracker;
    }

    public boolean getLessgprs() {
        return lessgprs;
    }

    public void setLessgprs(boolean lessgprs) {
        this.lessgprs = lessgprs;
    }

    public boolean getLowbattery() {
        return lowbattery;
    }

    public void setLowbattery(boolean lowbattery) {
        this.lowbattery = lowbattery;
    }

    public boolean getExtpower() {
        return extpower;
    }

    public void setExtpower(boolean extpower) {
        this.extpower = extpower;
    }

    public void setAcc(boolean acc) {
        this.acc = acc;
    }
}
