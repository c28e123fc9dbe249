/*
 * Fixed integer view IDs for the four card form fields and for the expiration-date sheet with its
 * month and year grids, inlined into readers as compile-time constants.
 */
package app.cardform;

/**
 * Reference to Id resources.
 */
public final class IdRes {

    public final static int bt_card_form_card_number = 2131296397;

    public final static int bt_card_form_cvv = 2131296398;

    public final static int bt_card_form_expiration = 2131296399;

    public final static int bt_card_form_postal_code = 2131296402;

    public final static int bt_expiration_date_sheet = 2131296407;

    public final static int bt_expiration_month_grid_view = 2131296408;

    public final static int bt_expiration_year_grid_view = 2131296409;

}
