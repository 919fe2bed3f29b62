/*
 * Gson model of a configuration payload. It holds thresholds, a breach delay, a moved-distance
 * value, a countdown duration and speed bounds, several of them split into iOS and Android
 * variants. Every value is kept as a String exactly as it arrives in JSON, so callers must parse
 * numbers themselves. Callers must also handle null whenever a key is absent from the payload.
 * Plain getters and setters give mutable access with no validation.
 */
package com.jalsavex.busbysideengine.rxjavaretrofit.network.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Config {


    @SerializedName("thresholdIOS")
    @Expose
    private String thresholdIOS;

    @SerializedName("thresholdAndroid")
    @Expose
    private String thresholdAndroid;

    @SerializedName("thresholdBreachDelay")
    @Expose
    private String thresholdBreachDelay;

    @SerializedName("movedMeters")
    @Expose
    private String movedMeters;

    @SerializedName("countDownDuration")
    @Expose
    private String countDownDuration;

    @SerializedName("minSpeed")
    @Expose
    private String minSpeed;

    /**
     * Min and max speed bounds arrive as separate Android and iOS pairs, and nothing here checks
     * their order. A payload with min "30" and max "10" is stored exactly as given.
     */
    @SerializedName("minSpeedThresholdAndroid")
    @Expose
    private String minSpeedThresholdAndroid;

    @SerializedName("maxSpeedThresholdAndroid")
    @Expose
    private String maxSpeedThresholdAndroid;

    @SerializedName("minSpeedThresholdIOS")
    @Expose
    private String minSpeedThresholdIOS;

    @SerializedName("maxSpeedThresholdIOS")
    @Expose
    private String maxSpeedThresholdIOS;

    public String getThresholdIOS() {
        return thresholdIOS;
    }

    public void setThresholdIOS(String thresholdIOS) {
        this.thresholdIOS = thresholdIOS;
    }

    public String getThresholdAndroid() {
        return thresholdAndroid;
    }

    public void setThresholdAndroid(String thresholdAndroid) {
        this.thresholdAndroid = thresholdAndroid;
    }

    public String getThresholdBreachDelay() {
        return thresholdBreachDelay;
    }

    public void setThresholdBreachDelay(String thresholdBreachDelay) {
        this.thresholdBreachDelay = thresholdBreachDelay;
    }

    public String getMovedMeters() {
        return movedMeters;
    }

    public void setMovedMeters(String movedMeters) {
        this.movedMeters = movedMeters;
    }

    public String getCountDownDuration() {
        return countDownDuration;
    }

    public void setCountDownDuration(String countDownDuration) {
        this.countDownDuration = countDownDuration;
    }

    public String getMinSpeed() {
        return minSpeed;
    }

    public void setMinSpeed(String minSpeed) {
        this.minSpeed = minSpeed;
    }

    public String getMinSpeedThresholdAndroid() {
        return minSpeedThresholdAndroid;
    }

    public void setMinSpeedThresholdAndroid(String minSpeedThresholdAndroid) {
        this.minSpeedThresholdAndroid = minSpeedThresholdAndroid;
    }

    public String getMaxSpeedThresholdAndroid() {
        return maxSpeedThresholdAndroid;
    }

    public void setMaxSpeedThresholdAndroid(String maxSpeedThresholdAndroid) {
        this.maxSpeedThresholdAndroid = maxSpeedThresholdAndroid;
    }

    public String getMinSpeedThresholdIOS() {
        return minSpeedThresholdIOS;
    }

    public void setMinSpeedThresholdIOS(String minSpeedThresholdIOS) {
        this.minSpeedThresholdIOS = minSpeedThresholdIOS;
    }

    public String getMaxSpeedThresholdIOS() {
        return maxSpeedThresholdIOS;
    }

    public void setMaxSpeedThresholdIOS(String maxSpeedThresholdIOS) {
        this.maxSpeedThresholdIOS = maxSpeedThresholdIOS;
    }
}
