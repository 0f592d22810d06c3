package com.garnolio.icommunityqrcode.app;

import com.garnolio.icommunityqrcode.utility.Constants;

/**
 * Reads the community_settings int that sign-in saves (SharedPreferencesHelper.getGateSettings()).
 * It is a bit field; a set bit means that pass is checked in two steps (the data is verified
 * first, then the guard opens the gate with a button), a clear bit means one step (the gate opens
 * as soon as the code is scanned):
 * 1 = guests, 2 = owners (user type "5"), 4 = every other user type.
 */
public class GateAppSettings {

    static final int GUEST_TWO_STEPS = 1;
    static final int OWNER_TWO_STEPS = 2;
    static final int OTHER_USERS_TWO_STEPS = 4;

    public static boolean isGuestTwoSteps(int settings) {
        return (settings & GUEST_TWO_STEPS) != 0;
    }

    public static boolean isOwnerTwoSteps(int settings, String userType) {
        int bit = Constants.userTypes.DEFAULT_USER_TYPE.equals(userType) ? OWNER_TWO_STEPS : OTHER_USERS_TWO_STEPS;
        return (settings & bit) != 0;
    }
}
