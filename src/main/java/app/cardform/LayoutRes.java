/*
 * Fixed integer IDs for the card-form fields layout and the expiration-date sheet and item
 * layouts.
 */
package app.cardform;

/**
 * Reference to Layout resources.
 */
public final class LayoutRes {

    public final static int bt_card_form_fields = 2131492911;

    public final static int bt_expiration_date_item = 2131492913;

    public final static int bt_expiration_date_sheet = 2131492914;

}
