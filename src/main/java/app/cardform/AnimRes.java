/*
 * Fixed integer IDs for the animations used on field errors and when the expiration-date dialog
 * opens and closes.
 */
package app.cardform;

/**
 * Reference to Anim resources.
 */
public final class AnimRes {

    public final static int bt_error_animation = 2130771980;

    public final static int bt_expiration_date_dialog_open = 2130771982;

    public final static int bt_expiration_date_dialog_close = 2130771981;

}
