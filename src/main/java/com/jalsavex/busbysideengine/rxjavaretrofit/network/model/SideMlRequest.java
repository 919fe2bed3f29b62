/*
 * Request body for the v2 incident endpoint. It holds twenty lists of Double: min and max series
 * for speed, for acceleration and gyroscope on X, Y and Z, and for orientation pitch, yaw and
 * roll. It also carries an activity label. Callers fill it through setters, and Gson serializes it
 * under the annotated keys. Each setter stores the caller's list reference without copying, so
 * changing that list before serialization changes what is sent.
 */
package com.jalsavex.busbysideengine.rxjavaretrofit.network.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SideMlRequest {

    /**
     * Every list starts as null. Under Gson's default settings null fields are left out of the
     * output, so a series that was never set is absent from the body rather than sent as an empty
     * array.
     */
    @SerializedName("maxSpeed")
    @Expose
    private List<Double> maxSpeed = null;
    /**
     * Nothing here checks that the lists have equal length or that each min stays below its max.
     * For example, minSpeed [5.0] with maxSpeed [3.0, 4.0] passes through unchanged.
     */
    @SerializedName("minSpeed")
    @Expose
    private List<Double> minSpeed = null;
    /**
     * Acceleration and gyroscope use one min/max pair per axis, and each JSON key is spelled
     * exactly like its field.
     */
    @SerializedName("maxAccelX")
    @Expose
    private List<Double> maxAccelX = null;
    @SerializedName("minAccelX")
    @Expose
    private List<Double> minAccelX = null;
    @SerializedName("maxAccelY")
    @Expose
    private List<Double> maxAccelY = null;
    @SerializedName("minAccelY")
    @Expose
    private List<Double> minAccelY = null;
    @SerializedName("maxAccelZ")
    @Expose
    private List<Double> maxAccelZ = null;
    @SerializedName("minAccelZ")
    @Expose
    private List<Double> minAccelZ = null;
    @SerializedName("maxGyroX")
    @Expose
    private List<Double> maxGyroX = null;
    @SerializedName("minGyroX")
    @Expose
    private List<Double> minGyroX = null;
    @SerializedName("maxGyroY")
    @Expose
    private List<Double> maxGyroY = null;
    @SerializedName("minGyroY")
    @Expose
    private List<Double> minGyroY = null;
    @SerializedName("maxGyroZ")
    @Expose
    private List<Double> maxGyroZ = null;
    @SerializedName("minGyroZ")
    @Expose
    private List<Double> minGyroZ = null;
    /**
     * Orientation uses pitch, yaw and roll instead of X, Y and Z, but otherwise matches the sensor
     * pairs above.
     */
    @SerializedName("maxOrientPitch")
    @Expose
    private List<Double> maxOrientPitch = null;
    @SerializedName("minOrientPitch")
    @Expose
    private List<Double> minOrientPitch = null;
    @SerializedName("maxOrientYaw")
    @Expose
    private List<Double> maxOrientYaw = null;
    @SerializedName("minOrientYaw")
    @Expose
    private List<Double> minOrientYaw = null;
    @SerializedName("maxOrientRoll")
    @Expose
    private List<Double> maxOrientRoll = null;
    @SerializedName("minOrientRoll")
    @Expose
    private List<Double> minOrientRoll = null;
    /**
     * activity is the only scalar field. It is sent verbatim, and under Gson's defaults it is
     * omitted while null.
     */
    @SerializedName("activity")
    @Expose
    private String activity;


    /**
     * Getters return the stored list itself, so edits made through the returned reference change
     * this request.
     */
    public List<Double> getMaxSpeed() {
        return maxSpeed;
    }

    /**
     * Passing null clears the series, so it is dropped from the serialized body again.
     */
    public void setMaxSpeed(List<Double> maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public List<Double> getMinSpeed() {
        return minSpeed;
    }

    public void setMinSpeed(List<Double> minSpeed) {
        this.minSpeed = minSpeed;
    }

    public List<Double> getMaxAccelX() {
        return maxAccelX;
    }

    public void setMaxAccelX(List<Double> maxAccelX) {
        this.maxAccelX = maxAccelX;
    }

    public List<Double> getMinAccelX() {
        return minAccelX;
    }

    public void setMinAccelX(List<Double> minAccelX) {
        this.minAccelX = minAccelX;
    }

    public List<Double> getMaxAccelY() {
        return maxAccelY;
    }

    public void setMaxAccelY(List<Double> maxAccelY) {
        this.maxAccelY = maxAccelY;
    }

    public List<Double> getMinAccelY() {
        return minAccelY;
    }

    public void setMinAccelY(List<Double> minAccelY) {
        this.minAccelY = minAccelY;
    }

    public List<Double> getMaxAccelZ() {
        return maxAccelZ;
    }

    public void setMaxAccelZ(List<Double> maxAccelZ) {
        this.maxAccelZ = maxAccelZ;
    }

    public List<Double> getMinAccelZ() {
        return minAccelZ;
    }

    public void setMinAccelZ(List<Double> minAccelZ) {
        this.minAccelZ = minAccelZ;
    }

    public List<Double> getMaxGyroX() {
        return maxGyroX;
    }

    public void setMaxGyroX(List<Double> maxGyroX) {
        this.maxGyroX = maxGyroX;
    }

    public List<Double> getMinGyroX() {
        return minGyroX;
    }

    public void setMinGyroX(List<Double> minGyroX) {
        this.minGyroX = minGyroX;
    }

    public List<Double> getMaxGyroY() {
        return maxGyroY;
    }

    public void setMaxGyroY(List<Double> maxGyroY) {
        this.maxGyroY = maxGyroY;
    }

    public List<Double> getMinGyroY() {
        return minGyroY;
    }

    public void setMinGyroY(List<Double> minGyroY) {
        this.minGyroY = minGyroY;
    }

    public List<Double> getMaxGyroZ() {
        return maxGyroZ;
    }

    public void setMaxGyroZ(List<Double> maxGyroZ) {
        this.maxGyroZ = maxGyroZ;
    }

    public List<Double> getMinGyroZ() {
        return minGyroZ;
    }

    public void setMinGyroZ(List<Double> minGyroZ) {
        this.minGyroZ = minGyroZ;
    }

    public List<Double> getMaxOrientPitch() {
        return maxOrientPitch;
    }

    public void setMaxOrientPitch(List<Double> maxOrientPitch) {
        this.maxOrientPitch = maxOrientPitch;
    }

    public List<Double> getMinOrientPitch() {
        return minOrientPitch;
    }

    public void setMinOrientPitch(List<Double> minOrientPitch) {
        this.minOrientPitch = minOrientPitch;
    }

    public List<Double> getMaxOrientYaw() {
        return maxOrientYaw;
    }

    public void setMaxOrientYaw(List<Double> maxOrientYaw) {
        this.maxOrientYaw = maxOrientYaw;
    }

    public List<Double> getMinOrientYaw() {
        return minOrientYaw;
    }

    public void setMinOrientYaw(List<Double> minOrientYaw) {
        this.minOrientYaw = minOrientYaw;
    }

    public List<Double> getMaxOrientRoll() {
        return maxOrientRoll;
    }

    public void setMaxOrientRoll(List<Double> maxOrientRoll) {
        this.maxOrientRoll = maxOrientRoll;
    }

    public List<Double> getMinOrientRoll() {
        return minOrientRoll;
    }

    public void setMinOrientRoll(List<Double> minOrientRoll) {
        this.minOrientRoll = minOrientRoll;
    }

    public String getActivity() {
        return activity;
    }

    /**
     * The label is not checked against any fixed set of names.
     */
    public void setActivity(String activity) {
        this.activity = activity;
    }

}
