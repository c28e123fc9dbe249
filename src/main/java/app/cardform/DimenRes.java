/*
 * Fixed integer IDs for the sizes, margins, paddings, radius and widths used by the card form and
 * the expiration-date sheet. As compile-time constants, they are copied into reading classes when
 * those classes compile. Declaration order carries no meaning, since the values are not sorted.
 */
package app.cardform;

/**
 * Reference to Dimen resources.
 */
public final class DimenRes {

    public final static int bt_full_width = 2131165280;

    public final static int bt_expiration_date_item_selected_background_radius = 2131165270;

    public final static int bt_expiration_date_sheet_height = 2131165271;

    public final static int bt_expiration_date_sheet_label_padding_bottom = 2131165272;

    public final static int bt_expiration_date_sheet_label_padding_top = 2131165273;

    public final static int bt_expiration_date_sheet_left_right_margin = 2131165274;

    public final static int bt_expiration_date_sheet_top_bottom_margin = 2131165275;

    public final static int bt_floating_edit_text_horizontal_offset = 2131165276;

    public final static int bt_input_text_size = 2131165282;

    public final static int bt_landscape_max_width = 2131165283;

}
