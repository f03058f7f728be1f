/*
 * Shared compile-time constants used across the gallery: sort-mode codes, a preferences name and
 * keys, count limits, request, exit and animation codes, and tutorial identifiers. They are static
 * final primitives and strings, so callers get a copy of each value at compile time. A changed
 * value takes effect only in callers that are recompiled.
 */
package com.teltario.ephotoburst.common;

public class ConstantValue {
    // album set page group by
    public static final int SORT_BY_NAME= 20;
    public static final int SORT_BY_TIME= 21;
    public static final int SORT_BY_TIME_ASC= 22;

    public static final String PREF = "com.teltario.Ephoto_preferences";

    /**
     * Has the same value as GalleryAdapter's own MAX_ITEM_COUNT of 15, but they are separate
     * constants, so changing one leaves the other as it is.
     */
    public static final int RECENT_MOST_PICTURE_NUMBER = 15;
    public static final int PIN_FOLDER_LIMIT = 4;
    public static final int PIN_FRIEND_LIMIT = 4;

    public static final String INTENT_ACTION_DELETE_PIN_FOLDER = "ephoto.intent.action.DELETE_PIN_FOLDER";

    public static final int BACK_TO_ALBUMSETPAGE_WITHOUT_ANIM = 100;

    public static final int NO_ANIMATION = -1;

    public static final long AUTO_SCROLL_DELAYED_TIME = 300;

    public static final int MAIN_TO_SETTING = 69;
    public static final int MAIN_TO_CAMERA = 70;

    /**
     * Codes 0 to 3 each identify a different way of exiting, so they have to stay distinct from
     * one another.
     */
    public static final int EXIT_BY_TAPBUTTON = 0;
    public static final int EXIT_BY_BACKKEY = 1;
    public static final int EXIT_BY_SAVEINSTANCESTATE = 2;
    public static final int EXIT_BY_FRAGMENTREMOVE = 3;

    // PhotoPage AlbumSetPage wall Animation flowStatus
    public static final int ANIMATION_KIND_OPEN = 0x0a;
    public static final int ANIMATION_KIND_CLOSE = 0x0b;
    public static final int ANIMATION_START = 0x00;
    public static final int ANIMATION_PROCESSING = 0x01;
    public static final int ANIMATION_END = 0x02;

    public static final String USB_DEVICE_ATTACHED = "usb_device_attached";

    public static final String SHOW_STATUS_BAR = "status_bar_visibility";

    public static final String PREF_TUTORIAL_PHOTO = "PREF_TUTORIAL_PHOTO";
    public static final String PREF_TUTORIAL_ALBUM = "PREF_TUTORIAL_ALBUM";
    public static final String PREF_TUTORIAL_TAG = "PREF_TUTORIAL_TAG";
    public static final String PREF_TUTORIAL_WALL = "PREF_TUTORIAL_WALL";
    public static final String PREF_TUTORIAL_BURST = "PREF_TUTORIAL_BURST";
    /**
     * The key string ends in _TAG, not _TAGED as in the constant's name, so stored values are
     * found under the string and not under the name.
     */
    public static final String PREF_TUTORIAL_ALREADY_IN_TAGED = "PREF_TUTORIAL_ALREADY_IN_TAG";
    public static final String PREF_TUTORIAL_FAVORITE = "PREF_TUTORIAL_FAVORITE";
    public static final String PREF_TUTORIAL_GRID_LAYOUT = "PREF_TUTORIAL_GRID_LAYOUT";
    public static final String PREF_TUTORIAL_FACEDETECT_TAP_FACE = "PREF_TUTORIAL_FACEDETECT_TAP_FACE";
    public static final String PREF_TUTORIAL_FACEDETECT_TAP_NAME = "PREF_TUTORIAL_FACEDETECT_TAP_NAME";
    public static final String PREF_TUTORIAL_COLLAGE = "PREF_TUTORIAL_COLLAGE";
    public static final String PREF_TUTORIAL_RECENT = "PREF_TUTORIAL_RECENT";

    /**
     * Ids 0 to 11 follow the order of the PREF_TUTORIAL_ keys above, one id per key.
     */
    public static final int TUTORIAL_PHOTO = 0;
    public static final int TUTORIAL_ALBUM = 1;
    public static final int TUTORIAL_TAG = 2;
    public static final int TUTORIAL_WALL = 3;
    public static final int TUTORIAL_BURST = 4;
    public static final int TUTORIAL_ALREADY_IN_TAGED = 5;
    public static final int TUTORIAL_FAVORITE = 6;
    public static final int TUTORIAL_GRID_LAYOUT = 7;
    public static final int TUTORIAL_FACEDETECT_TAP_FACE = 8;
    public static final int TUTORIAL_FACEDETECT_TAP_NAME = 9;
    public static final int TUTORIAL_COLLAGE = 10;
    public static final int TUTORIAL_RECENT = 11;
}
