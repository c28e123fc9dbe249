package app.cardform;

import android.view.View;

/**
 * A listener to be called when a field of the card form has received focus.
 */
public interface CardFormFieldFocusListener {

    /**
     * Receives the view of the field that just gained focus.
     */
    public void onCardFormFieldFocused(View currentField);

}
