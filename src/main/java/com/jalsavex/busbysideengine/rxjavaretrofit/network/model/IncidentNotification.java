/*
 * Gson model of an incident notification, with every field held as a String. It carries rider
 * identity, contact targets (mobile number with calling code, email, webhook URL), country details
 * and notification settings. It also holds the incident's time, location and telemetry. The class
 * has no accessors, so its private fields are read and written only through reflection, as Gson
 * does.
 */
package com.jalsavex.busbysideengine.rxjavaretrofit.network.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IncidentNotification {

    @SerializedName("notificationCountryCallingCode")
    @Expose
    private String notificationCountryCallingCode;
    @SerializedName("riderCity")
    @Expose
    private String riderCity;


    @SerializedName("notificationMobileNo")
    @Expose
    private String notificationMobileNo;

    @SerializedName("notificationWebhookURL")
    @Expose
    private String notificationWebhookURL;


    @SerializedName("notificationCountry")
    @Expose
    private String notificationCountry;


    @SerializedName("notificationEmail")
    @Expose
    private String notificationEmail;

    @SerializedName("riderName")
    @Expose
    private String riderName;

    @SerializedName("notificationSettings")
    @Expose
    private String notificationSettings;

    @SerializedName("riderID")
    @Expose
    private String riderID;

    @SerializedName("incidentDateAndTime")
    @Expose
    private String incidentDateAndTime;

    @SerializedName("ISOCountryCode")
    @Expose
    private String ISOCountryCode;

    @SerializedName("incidentTelemetry")
    @Expose
    private String incidentTelemetry;

    /**
     * includeRiderEmail is typed String rather than boolean, so a JSON true or false is kept as
     * text.
     */
    @SerializedName("includeRiderEmail")
    @Expose
    private String includeRiderEmail;

    @SerializedName("riderEmail")
    @Expose
    private String riderEmail;

    @SerializedName("incidentLocation")
    @Expose
    private String incidentLocation;
}
