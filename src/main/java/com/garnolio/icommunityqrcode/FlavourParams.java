/*
 * Fixed compile-time flags: community-array search for owners and guests and gate mode are on,
 * while notification hiding and micro-controller hotspot connection are off.
 */
package com.garnolio.icommunityqrcode;

public class FlavourParams {

    public static final  boolean SHOULD_SEARCH_COMMUNITY_ARRAY_OWNER = true;
    public static final  boolean SHOULD_SEARCH_COMMUNITY_ARRAY_GUEST = true;
    public static final boolean SHOULD_HIDE_NOTIFICATIONS = false;
    public static final boolean SHOULD_CONNECT_TO_MICRO_CONTROLLER_HOTSPOT = false;
    public static final boolean IS_GATE = true;
}
