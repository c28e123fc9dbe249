/*
 * Fixed integer IDs for the text, field, grid, label, sheet and dialog styles of the card form and
 * the expiration-date dialog.
 */
package app.cardform;

/**
 * Reference to Style resources.
 */
public final class StyleRes {

    public final static int bt_card_form_field = 2131755559;

    public final static int bt_card_form_field_landscape = 2131755560;

    public final static int bt_base_textview = 2131755557;

    public final static int bt_expiration_date_dialog_dark;

    public final static int bt_expiration_date_dialog_grid_view = 2131755562;

    public final static int bt_expiration_date_dialog_label = 2131755563;

    public final static int bt_expiration_date_dialog_light;

    public final static int bt_expiration_date_dialog_sheet = 2131755565;

    public final static int bt_expiration_date_dialog_sheet_animation = 2131755566;

    public final static int bt_expiration_date_dialog_year_grid_view = 2131755567;

    static {
        // These two fields are set in the static initializer, so they are not compile-time
        // constants: readers load them at run time, and they can't serve as switch case labels.
        // Each blank final must be assigned exactly once here.
        bt_expiration_date_dialog_dark = 2131755561;
        bt_expiration_date_dialog_light = 2131755564;
    }

}
