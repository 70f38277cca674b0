/*
 * Gathers the app's constants in one class: preference keys that MIMHRApplication passes to its
 * preferences helper, argument and counter keys, sample sizes, durations in milliseconds and two
 * server endpoints. Nearly every field is a compile-time constant. PUSH_STORE_URL and SMS_API_URL
 * are read from system properties when the class initializes, falling back to built-in defaults,
 * and can be reassigned afterwards, as can DUMB_CALORIES_CONSTANT.
 */
package com.elmebex.mimhr;

@SuppressWarnings("unused")
public class AppConfig {

    public final static String API_URL = "https://api.hrmonitor.example";
    public final static long AVERAGE_HEART_RATE_SAMPLE_SIZE = 7;
    // Set by the system property, or by tests, to point it at another server.
    public static String PUSH_STORE_URL = System.getProperty("mihr.push_store_url", "https://api.hrmonitor.example/push/store");

    public final static int NOTIFICATION_ID = 100;

    public static final String USER_INFO = "user_info";
    public static final String CONNECTED_BAND_MAC_ADDRESS = "mi_band_mac_address";
    public static final int CADENCE_SAMPLE_SIZE = 30;

    /**
     * Durations here are milliseconds. The factors are int literals, so the product is computed in
     * int and only then widened to long: 10 * 1000 gives 10,000 ms, and a product beyond the int
     * range would overflow before the widening.
     */
    public final static long CONNECTION_TIMEOUT = 10 * 1000;

    /**
     * 3 * 60 * 1000 = 180,000 ms, three minutes.
     */
    public final static long CANCEL_CONNECTION_TIMEOUT = 3 * 60 * 1000;

    /**
     * 60 * 60 * 1000 = 3,600,000 ms, well within int range before the widening to long.
     */
    public final static long ONE_HOUR_IN_MILLIS = 60 * 60 * 1000;
    public static final long ONE_MINUTE = 60 * 1000;
    /**
     * Built from the long ONE_MINUTE, so these products are long: 2 * 60,000 = 120,000 ms and 10 *
     * 60,000 = 600,000 ms.
     */
    public static final long TWO_MINUTES = 2 * ONE_MINUTE;
    public static final long TEN_MINUTES = 10 * ONE_MINUTE;

    public static final long ONE_SECOND = 1000;
    public static final long TEN_SECONDS = 10 * ONE_SECOND;
    public static final long TWENTY_SECONDS = 20 * ONE_SECOND;

    public static final long FIVE_SECONDS = 5 * ONE_SECOND;

    /**
     * Keys for the heart-rate zone settings; MIMHRApplication reads HEART_RATE_ZONES_ENABLED with
     * a default of false.
     */
    public static final String HEART_RATE_ZONES_ENABLED = "heart_rate_zones_enabled";
    public static final String HEART_RATE_ZONES_AGE = "heart_rate_zones_age";
    public static final String HEART_RATE_ZONES_LOWER_LIMIT = "heart_rate_zones_lower_limit";
    public static final String HEART_RATE_ZONES_UPPER_LIMIT = "heart_rate_zones_upper_limit";
    public static final String HEART_RATE_ZONES_SELECTED_ZONE = "heart_rate_zones_selected_zone";
    public static final String HEART_RATE_ZONES_INTERVAL = "heart_rate_zones_interval";
    public static final String HEART_RATE_ZONES_VIBRATIONS = "heart_rate_zones_vibrations";
    /**
     * Read by getAlarmVibrationType, which falls back to Protocol.VIBRATION_WITH_LED_STRING when
     * nothing is stored.
     */
    public static final String HEART_RATE_ALARM_VIBRATION_TYPE = "heart_rate_alarm_vibration_type";
    public static final String HEART_RATE_ALARM = "heart_rate_alarm";
    /**
     * Holds whole minutes as an int; 0, the default, schedules no repeated measurement.
     */
    public static final String MEASUREMENT_FREQUENCY = "measurement_frequency";
    /**
     * Also whole minutes; for non-premium users setVibrationsFrequency stores any value above 1 as
     * 0.
     */
    public static final String VIBRATE_EVERY = "vibrate_every";
    public static final String VIBRATION_TYPE = "vibration_type";

    public static final String LANGUAGE = "language";
    public static final String GOOGLE_FIT_ENABLED = "google_fit_enabled";
    public static final String GOOGLE_FIT_SYNC = "google_fit_sync";
    /**
     * Read with a default of true, so cadence shows until it is switched off.
     */
    public static final String SHOW_CADENCE = "show_cadence";
    public static final String FIRST_RUN = "first_run";
    /**
     * isPremium reads this key straight from the default SharedPreferences with a default of
     * false; the result caps the measurement interval and the vibration setting.
     */
    public static final String IS_PREMIUM = "is_premium_new";
    public static final String IS_MIBAND4 = "is_miband4";
    /**
     * Plain build-time switches, not preference keys.
     */
    public static final boolean SHOW_LANGUAGE_ASSISTANCE = true;
    public static final boolean SHOW_AWAKE_ASSISTANCE = true;

    /**
     * Most of these keys hold on/off switches that MIMHRApplication stores as booleans and reads
     * back with a default of false.
     */
    public static final String START_APP = "start_app";
    public static final String CALL = "call";
    public static final String SECURITY_CIRCLE = "security_circle";
    public static final String FRIEND_NUMBER = "friend_nnumber";
    public static final String START_MEASURE = "start_measure";
    public static final String FIND_PHONE = "find_phone";
    public static final String PLAY_MUSIC = "play_music";
    public static final String TAKE_PHOTO = "take_photo";
    public static final String REJECT_CALL = "reject_call";
    public static final String PUSH_NOTIFICATION = "push_notification";
    public static final String POLICE_SIREN = "police_siren";

    public static final String WATCHFACE_STEPS = "steps";
    public static final String WATCHFACE_TIME = "time";
    public static final String WATCHFACE_DISTANCE = "distance";
    public static final String WATCHFACE_DATE = "date";

    public static final String TOPIC_GLOBAL = "global";
    // Set by the system property, or by tests, to point it at another server.
    public static String SMS_API_URL = System.getProperty("mihr.sms_api_url", "https://gw.cmtelecom.com/v1.0/message");
    public static final String SMS_API_TOKEN = "YOUR_SMS_API_TOKEN";

    /**
     * Not final, so any code can reassign it at runtime.
     */
    public static double DUMB_CALORIES_CONSTANT = 0.038828;

    public static final String ARG_NAME = "arg_name";
    public static final String ARG_ADDRESS = "arg_address";
    public static final String ARG_LATLNG = "arg_latlng";
    public static final String ARG_RADIUS = "arg_radius";
    public static final String SESSION_ID_KEY = "session_id";

    public static final String CALL_TAPPED_COUNT = "call_tapped_count";
    public static final String FIND_PHONE_TAPPED_COUNT = "find_phone_tapped_count";
    public static final String PLAY_MUSIC_TAPPED_COUNT = "play_music_tapped_count";
    public static final String REJECT_CALL_TAPPED_COUNT = "reject_call_tapped_count";
    public static final String TAKE_PHOTO_TAPPED_COUNT = "take_photo_tapped_count";
    public static final String START_APP_TAPPED_COUNT = "start_app_tapped_count";
    public static final String MEASURE_TAPPED_COUNT = "measure_tapped_count";
    public static final String SAFETY_TAPPED_COUNT = "safety_tapped_count";

}
