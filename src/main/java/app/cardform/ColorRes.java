/*
 * Fixed integer IDs for the library's colors, read by other code as static constants. Each
 * initializer is a compile-time constant, so the Java compiler copies the value into every class
 * that reads it, and a change here takes effect there only once those classes are recompiled.
 */
package app.cardform;

/**
 * Reference to Color resources.
 */
public final class ColorRes {

    public final static int bt_black = 2131099701;

    public final static int bt_black_12 = 2131099702;

    public final static int bt_black_38 = 2131099703;

    public final static int bt_black_54 = 2131099704;

    public final static int bt_black_87 = 2131099705;

    public final static int bt_blue = 2131099706;

    public final static int bt_expiration_date_sheet_background_dark = 2131099710;

    public final static int bt_expiration_date_sheet_background_light = 2131099711;

    public final static int bt_light_gray = 2131099712;

    public final static int bt_red = 2131099715;

    public final static int bt_white = 2131099717;

    public final static int bt_white_12 = 2131099718;

    public final static int bt_white_38 = 2131099719;

    public final static int bt_white_54 = 2131099720;

    public final static int bt_white_87 = 2131099721;

}
