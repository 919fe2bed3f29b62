package com.jalsavex.busbysideengine.utils;

/**
 * One SMS recipient: the phone number and its country calling code.
 */
public class ContactClass {

    private String phoneNumber = "";
    private String countryCode = "";

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
}
