/*
 * Holds one user record as mapped to and from JSON by Gson. Each field carries a @SerializedName
 * giving its exact JSON key plus an @Expose mark, and the class adds nothing beyond plain getters
 * and setters. Any key missing from the JSON leaves its field null, and every field uses a
 * reference or boxed type, so callers must null-check before unboxing a Boolean, Integer or
 * Double. No field is derived from another, so the object is only as consistent as the JSON or the
 * caller that filled it.
 */
package com.jalsavex.busbysideengine.rxjavaretrofit.network.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The implicit no-argument constructor lets Gson create instances normally, so field initializers
 * such as the one on incidentNotifications run before the JSON values are written in.
 */
public class User {

    @SerializedName("enableFlares")
    @Expose
    private String enableFlares;
    @SerializedName("deviceType")
    @Expose
    private String deviceType;
    @SerializedName("lastName")
    @Expose
    private String lastName;
    /**
     * Lower-case companion of companyName, stored as its own field; nothing in this class updates
     * it when setCompanyName is called, so whoever changes one must set both. The same holds for
     * the other *Lower fields below.
     */
    @SerializedName("companyNameLower")
    @Expose
    private String companyNameLower;
    /**
     * A boxed Boolean has three states: it is null when the key was absent or JSON null, so
     * Boolean.TRUE.equals(getIsDeleted()) is the test that tolerates a missing value.
     */
    @SerializedName("isDeleted")
    @Expose
    private Boolean isDeleted;
    @SerializedName("enableRetail")
    @Expose
    private String enableRetail;
    @SerializedName("notificationTitle")
    @Expose
    private String notificationTitle;
    @SerializedName("country")
    @Expose
    private String country;
    @SerializedName("enableAppDiscountsHub")
    @Expose
    private String enableAppDiscountsHub;
    @SerializedName("enableRiderManagement")
    @Expose
    private String enableRiderManagement;
    /**
     * Settings arrive as a single string rather than a nested object, so any structure inside it
     * is not parsed here.
     */
    @SerializedName("notificationSettings")
    @Expose
    private String notificationSettings;
    @SerializedName("referralIntroText")
    @Expose
    private String referralIntroText;
    @SerializedName("addressLine2")
    @Expose
    private String addressLine2;
    @SerializedName("addressLine1")
    @Expose
    private String addressLine1;
    /**
     * Null when the key is absent, which tells "no position" apart from a real 0.0 coordinate;
     * latitude and longitude are filled independently, so one can be present without the other.
     */
    @SerializedName("latitude")
    @Expose
    private Double latitude;
    @SerializedName("phone")
    @Expose
    private String phone;
    /**
     * Paired by name with notificationCtA further down; both are plain strings and this class
     * enforces no link between them.
     */
    @SerializedName("notificationCtAValue")
    @Expose
    private String notificationCtAValue;
    @SerializedName("__typename")
    @Expose
    private String typename;
    @SerializedName("firstNameLower")
    @Expose
    private String firstNameLower;
    @SerializedName("userNameLower")
    @Expose
    private String userNameLower;
    @SerializedName("userName")
    @Expose
    private String userName;
    @SerializedName("isAccountVerified")
    @Expose
    private Boolean isAccountVerified;
    @SerializedName("hasRiderConfirmed")
    @Expose
    private Boolean hasRiderConfirmed;
    /**
     * Timestamp kept as the raw JSON string; no parsing or time-zone handling happens here, so any
     * ordering on it is textual unless a caller parses it.
     */
    @SerializedName("createdAt")
    @Expose
    private String createdAt;
    @SerializedName("notificationCountryCallingCode")
    @Expose
    private String notificationCountryCallingCode;
    @SerializedName("notificationMobileNo")
    @Expose
    private String notificationMobileNo;
    @SerializedName("invoicePayment")
    @Expose
    private String invoicePayment;
    @SerializedName("longitude")
    @Expose
    private Double longitude;
    @SerializedName("lastNameLower")
    @Expose
    private String lastNameLower;
    @SerializedName("deletedPartner")
    @Expose
    private String deletedPartner;
    @SerializedName("referralURL")
    @Expose
    private String referralURL;
    /**
     * Held as one string, not a list, so any splitting into separate countries is left to callers.
     */
    @SerializedName("rewardAvailabilityCountries")
    @Expose
    private String rewardAvailabilityCountries;
    @SerializedName("notificationCountry")
    @Expose
    private String notificationCountry;
    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("enableReferrals")
    @Expose
    private String enableReferrals;
    @SerializedName("firstName")
    @Expose
    private String firstName;
    @SerializedName("city")
    @Expose
    private String city;
    @SerializedName("fcmToken")
    @Expose
    private String fcmToken;
    @SerializedName("enableAutoStart")
    @Expose
    private String enableAutoStart;
    @SerializedName("profilePicture")
    @Expose
    private String profilePicture;
    @SerializedName("iotEndpoint")
    @Expose
    private String iotEndpoint;
    /**
     * The identifier is a String, so comparisons must use equals rather than ==, which would test
     * object identity.
     */
    @SerializedName("id")
    @Expose
    private String id;
    /**
     * Counts are null, not zero, when the key is missing; for example, getTotalFlaresRespondedTo()
     * + 1 throws NullPointerException on unboxing if the JSON had no such key.
     */
    @SerializedName("totalFlaresRespondedTo")
    @Expose
    private Integer totalFlaresRespondedTo;
    @SerializedName("postcode")
    @Expose
    private String postcode;
    @SerializedName("companyName")
    @Expose
    private String companyName;
    @SerializedName("notificationMessage")
    @Expose
    private String notificationMessage;
    /**
     * When a User is serialized, a default Gson omits fields whose value is null, so an object
     * with only some fields set yields JSON holding only those keys.
     */
    @SerializedName("isActive")
    @Expose
    private Boolean isActive;
    @SerializedName("enableRewards")
    @Expose
    private String enableRewards;
    @SerializedName("notificationCtA")
    @Expose
    private String notificationCtA;
    @SerializedName("emailLower")
    @Expose
    private String emailLower;
    /**
     * Same raw string form as createdAt, with no check that it is later than createdAt.
     */
    @SerializedName("updatedAt")
    @Expose
    private String updatedAt;
    @SerializedName("notificationEmail")
    @Expose
    private String notificationEmail;
    @SerializedName("totalFlaresReceived")
    @Expose
    private Integer totalFlaresReceived;
    @Expose
    private List<IncidentNotification> incidentNotifications = null;

    /**
     * Returns the stored list itself, not a copy, so changes a caller makes to it are seen by this
     * User; the result may be null.
     */
    public List<IncidentNotification> getIncidentNotifications() {
        return incidentNotifications;
    }

    /**
     * Keeps the caller's list reference as given, including null, so later changes to that list
     * show through this object.
     */
    public void setIncidentNotifications(List<IncidentNotification> incidentNotifications) {
        this.incidentNotifications = incidentNotifications;
    }



    public String getEnableFlares() {
        return enableFlares;
    }

    /**
     * Setters like this one serve code that builds or edits a User; Gson writes the private fields
     * directly by reflection, so any check added to a setter would not run on parsed data.
     */
    public void setEnableFlares(String enableFlares) {
        this.enableFlares = enableFlares;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getCompanyNameLower() {
        return companyNameLower;
    }

    public void setCompanyNameLower(String companyNameLower) {
        this.companyNameLower = companyNameLower;
    }

    /**
     * Assigning this result to a primitive boolean unboxes it and throws NullPointerException when
     * the field is null.
     */
    public Boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getEnableRetail() {
        return enableRetail;
    }

    public void setEnableRetail(String enableRetail) {
        this.enableRetail = enableRetail;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public void setNotificationTitle(String notificationTitle) {
        this.notificationTitle = notificationTitle;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getEnableAppDiscountsHub() {
        return enableAppDiscountsHub;
    }

    public void setEnableAppDiscountsHub(String enableAppDiscountsHub) {
        this.enableAppDiscountsHub = enableAppDiscountsHub;
    }

    public String getEnableRiderManagement() {
        return enableRiderManagement;
    }

    public void setEnableRiderManagement(String enableRiderManagement) {
        this.enableRiderManagement = enableRiderManagement;
    }

    public String getNotificationSettings() {
        return notificationSettings;
    }

    public void setNotificationSettings(String notificationSettings) {
        this.notificationSettings = notificationSettings;
    }

    public String getReferralIntroText() {
        return referralIntroText;
    }

    public void setReferralIntroText(String referralIntroText) {
        this.referralIntroText = referralIntroText;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    /**
     * May return null; see the field note on telling a missing position apart from 0.0.
     */
    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getNotificationCtAValue() {
        return notificationCtAValue;
    }

    public void setNotificationCtAValue(String notificationCtAValue) {
        this.notificationCtAValue = notificationCtAValue;
    }

    public String getTypename() {
        return typename;
    }

    public void setTypename(String typename) {
        this.typename = typename;
    }

    public String getFirstNameLower() {
        return firstNameLower;
    }

    public void setFirstNameLower(String firstNameLower) {
        this.firstNameLower = firstNameLower;
    }

    public String getUserNameLower() {
        return userNameLower;
    }

    public void setUserNameLower(String userNameLower) {
        this.userNameLower = userNameLower;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Same three-state Boolean as isDeleted; treat null as "not known" rather than false unless
     * the caller decides otherwise.
     */
    public Boolean getIsAccountVerified() {
        return isAccountVerified;
    }

    public void setIsAccountVerified(Boolean isAccountVerified) {
        this.isAccountVerified = isAccountVerified;
    }

    /**
     * Returns the boxed value as stored; no default is substituted when the key was absent.
     */
    public Boolean getHasRiderConfirmed() {
        return hasRiderConfirmed;
    }

    public void setHasRiderConfirmed(Boolean hasRiderConfirmed) {
        this.hasRiderConfirmed = hasRiderConfirmed;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getNotificationCountryCallingCode() {
        return notificationCountryCallingCode;
    }

    public void setNotificationCountryCallingCode(String notificationCountryCallingCode) {
        this.notificationCountryCallingCode = notificationCountryCallingCode;
    }

    public String getNotificationMobileNo() {
        return notificationMobileNo;
    }

    public void setNotificationMobileNo(String notificationMobileNo) {
        this.notificationMobileNo = notificationMobileNo;
    }

    public String getInvoicePayment() {
        return invoicePayment;
    }

    public void setInvoicePayment(String invoicePayment) {
        this.invoicePayment = invoicePayment;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getLastNameLower() {
        return lastNameLower;
    }

    /**
     * Only stores the given value; it is not checked against lastName or lower-cased here.
     */
    public void setLastNameLower(String lastNameLower) {
        this.lastNameLower = lastNameLower;
    }

    public String getDeletedPartner() {
        return deletedPartner;
    }

    public void setDeletedPartner(String deletedPartner) {
        this.deletedPartner = deletedPartner;
    }

    public String getReferralURL() {
        return referralURL;
    }

    public void setReferralURL(String referralURL) {
        this.referralURL = referralURL;
    }

    public String getRewardAvailabilityCountries() {
        return rewardAvailabilityCountries;
    }

    public void setRewardAvailabilityCountries(String rewardAvailabilityCountries) {
        this.rewardAvailabilityCountries = rewardAvailabilityCountries;
    }

    public String getNotificationCountry() {
        return notificationCountry;
    }

    public void setNotificationCountry(String notificationCountry) {
        this.notificationCountry = notificationCountry;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEnableReferrals() {
        return enableReferrals;
    }

    public void setEnableReferrals(String enableReferrals) {
        this.enableReferrals = enableReferrals;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    public String getEnableAutoStart() {
        return enableAutoStart;
    }

    public void setEnableAutoStart(String enableAutoStart) {
        this.enableAutoStart = enableAutoStart;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public void setProfilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
    }

    public String getIotEndpoint() {
        return iotEndpoint;
    }

    public void setIotEndpoint(String iotEndpoint) {
        this.iotEndpoint = iotEndpoint;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Null-check before arithmetic, since a missing key leaves this null rather than 0.
     */
    public Integer getTotalFlaresRespondedTo() {
        return totalFlaresRespondedTo;
    }

    public void setTotalFlaresRespondedTo(Integer totalFlaresRespondedTo) {
        this.totalFlaresRespondedTo = totalFlaresRespondedTo;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getNotificationMessage() {
        return notificationMessage;
    }

    public void setNotificationMessage(String notificationMessage) {
        this.notificationMessage = notificationMessage;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    /**
     * Accepts null, which clears the flag back to the same state as a missing JSON key.
     */
    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    public String getEnableRewards() {
        return enableRewards;
    }

    public void setEnableRewards(String enableRewards) {
        this.enableRewards = enableRewards;
    }

    public String getNotificationCtA() {
        return notificationCtA;
    }

    public void setNotificationCtA(String notificationCtA) {
        this.notificationCtA = notificationCtA;
    }

    public String getEmailLower() {
        return emailLower;
    }

    public void setEmailLower(String emailLower) {
        this.emailLower = emailLower;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getNotificationEmail() {
        return notificationEmail;
    }

    public void setNotificationEmail(String notificationEmail) {
        this.notificationEmail = notificationEmail;
    }

    public Integer getTotalFlaresReceived() {
        return totalFlaresReceived;
    }

    /**
     * Stores the count as given; negative values or null are not rejected here.
     */
    public void setTotalFlaresReceived(Integer totalFlaresReceived) {
        this.totalFlaresReceived = totalFlaresReceived;
    }

}
