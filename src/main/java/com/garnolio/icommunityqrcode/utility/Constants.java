/*
 * Holds string and int values shared across the app: keys and values exchanged with the API, user
 * type codes, intent extra keys, message kind labels, gate commands and the locale used by the
 * date helpers.
 */
package com.garnolio.icommunityqrcode.utility;

import java.util.Locale;

public class Constants {

    public interface GateKeys {
        String SUCCESS = "OK";
        String GATE_TYPE_IN = "in";
        String GATE_TYPE_OUT = "out";
        String OWNER_GATE_PASS_TYPE = "gate_pass";
        String OWNER_BEACH_PASS_TYPE = "beach_pass";
        /**
         * GUEST_PASS_TYPE and OWNER_GATE_PASS_TYPE are both gate_pass, so comparing a pass type
         * string cannot tell a guest pass from an owner gate pass.
         */
        String GUEST_PASS_TYPE = "gate_pass";
    }

    /**
     * These top-level values differ from their MessageTypes namesakes: CODE_EXPIRED is expired
     * here and code_expired there, and FINANCIAL_BLOCKED is financial_block against
     * financially_blocked, so the two sets are not interchangeable.
     */
    public static String UNIT_RENTED = "unit_rented";
    public static String FINANCIAL_BLOCKED = "financial_block";
    public static String NOT_ALLOWED = "not allow";
    public static String USER_TYPE = "type_user";
    public static String ANDROID_PLATFORM = "android";
    public static String STATUS_SUCCESS = "success";
    /**
     * SharedPreferencesHelper also uses this value as the preference key for the refresh token,
     * and ApiUtils.logout removes the same key as a literal, so the two must stay equal.
     */
    public static String REFRESH_TOKEN = "refresh_token";
    public static String FORBIDDEN = "forbidden";
    public static String CODE_EXPIRED = "expired";
    public static String OWNER_NOT_IN = "owner_not_in";



    public interface userTypes {
        String DEFAULT_USER_TYPE = "5";
        String OUTLET = "6";
        String CRM_USER = "8";
        String SECURITY_USER = "9";
    }

    public interface IntentKeys {
        String INVITATION_CODE = "invitation_code";
        String SCAN_RESULT = "scanResult";
        String UNIT_NAME = "unit_name";
        String UNIT_ID = "unit_id";
        String PASS_TYPE = "pass_type";
        String INVITEE_NAME = "invitee_name";
        String INVITER_NAME = "inviter_name";
        String INVITATION_ID = "id";
        String ERROR_MESSAGE_TITLE = "should show error message title";
        String ERROR_MESSAGE_BODY = "should show error message";
        String SOCKETS_SCANNED_DATA = "sockets scanned data";
        String OUTLET_USER = "outlet user";
        String GUEST_USER = "guest user";
        String USER_TYPE = "user_type";
        String COMMUNITY_ID = "community_id";
    }


    public interface MessageTypes {
        String GENERAL_ERROR = "general_error";
        String WRONG_QR = "wrong_qr";
        String STATIC_BADGE = "static badge";
        String ALREADY_USED = "already_used";
        String CODE_EXPIRED = "code_expired";
        String MANAGEMENT_APPROVAL = "management_approval";
        String UNIT_RENTED = "unit_rented";
        String FINANCIALLY_BLOCKED = "financially_blocked";
        String SCAN_SUCCESS = "scan_success";
        String SCAN_ERROR = "scan_error";
        String GATE_DISCONNECTED = "gate_disconnected";
        String GATE_CONNECTED = "gate_connected";
        String OWNER_NOT_IN = "owner_not_in";
    }

    static class AppConfig {
        /**
         * This is null until assigned elsewhere. DateAndTimeUtils passes it to SimpleDateFormat,
         * which throws NullPointerException on a null locale, so it must be set before any date is
         * parsed or formatted.
         */
        static Locale LOCALE;
    }

    public interface IntentActions {
        String QRCodeScannedIntentAction = "com.garnolio.icommunityqrcode.SCANNER.INTENT";
    }

    public interface gateAction {
        /**
         * Zero is also the default that SharedPreferencesHelper.gateAction returns when nothing
         * was saved, so an unset gate reads as NON_COUNTABLE_GATE.
         */
        int NON_COUNTABLE_GATE = 0;
        int COUNTABLE_GATE = 1;
    }

    public interface GateActions {
        String OPEN = "open";
        String CLOSE = "close";
        String KEEP_ALIVE = "keep-alive";
    }
}
