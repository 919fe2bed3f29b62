package com.jalsavex.busbysideengine;

/**
 * Class that handles all the public constant used by the library.All constant used in the library handle by this class only.
 */
public class Constants {

    /**
     * The constant LOG_TAG used for Logging the message of the Application.
     */
    public static String LOG_TAG = "FLARE-SDK";



    /**
     * The Constant ENVIRONMENT_PRODUCTION is for the APPLICATION ENVIRONMENT which determines App is in Live
     * state.
     */
    public static String ENVIRONMENT_PRODUCTION = "production";

    /**
     * The Constant ENVIRONMENT_SANDBOX is for the APPLICATION ENVIRONMENT which determines App is in developement
     * state.
     */
    public static String ENVIRONMENT_SANDBOX = "sandbox";

    /**
     * The constant class for request code used in Location Permission and Location settings.
     * request code of 999 used to get the location permission handling
     * request code of 100 used to get the location settings check handling.
     */
    public static class RequestCode {

        /**
         * The constant LOCATION_PERMISSION_REQUEST_CODE value is 999.
         */

        public static int LOCATION_PERMISSION_REQUEST_CODE = 999;

        /**
         * The constant REQUEST_CHECK_SETTINGS value is 100.
         */
        public static int REQUEST_CHECK_SETTINGS = 100;
    }

    /**
     * Operation kinds reported to the broadcast receiver.
     */
    public enum BBSideOperation {
        /**
         * Used to notify the broadcast receiver about the configuration checks.
         */
                CONFIGURE,
        /**
         * Used to notify the broadcast receiver about app started computing the final motion value.
         */
                START,
        /**
         * Used to notify the broadcast receiver about app stopped computing the final motion value.
         */
                STOP,
        /**
         * Used to notify the broadcast receiver about SMS intent.
         */
                SMS,
        /**
         * Used to notify the broadcast receiver about Email intent.
         */
                EMAIL,
        /**
         * Used to notify the broadcast receiver about incidenct is detected.
         */
                INCIDENT_DETECTED,
        /**
         * Used to notify the broadcast receiver about incident is cancelled.
         */
                INCIDENT_CANCEL,
        /**
         * Used to notify the broadcast receiver about incident alert is sent to respective contacts.
         */
                INCIDENT_ALERT_SENT,
        /**
         * Used to notify the broadcast receiver about incident verified by user.
         */
                INCIDENT_VERIFIED_BY_USER,
        /**
         * Used to notify the broadcast receiver about timer is started.
         */
                TIMER_STARTED,
        /**
         * Used to notify the broadcast receiver about timer is finished.
         */
                TIMER_FINISHED,

    }

    /**
     * Theme choice, either custom or standard.
     */
    public enum BBTheme {
        /**
         * Custom theme.
         */
                CUSTOM,
        /**
         * Standard theme.
         */
                STANDARD,

    }

    /**
     * Event kinds whose text is the same as the constant name. For example, SMS has the text
     * "SMS".
     */
    enum EVENT_TYPE {
        TIMER("TIMER"),
        SMS("SMS"),
        W3W("W3W"),
        EMAIL("EMAIL"),
        INSERT_INCIDENT("INSERT_INCIDENT"),
        INSERT_COUNT("INSERT_COUNT");

        private String text;

        EVENT_TYPE(String text) {
            this.text = text;
        }

        public String getText() {
            return this.text;
        }

        /**
         * Matching ignores case, so "sms" returns SMS. Unknown text returns null, and so does
         * null, because equalsIgnoreCase(null) is false.
         */
        public static EVENT_TYPE fromString(String text) {
            for (EVENT_TYPE b : EVENT_TYPE.values()) {
                if (b.text.equalsIgnoreCase(text)) {
                    return b;
                }
            }
            return null;
        }
    }


}
