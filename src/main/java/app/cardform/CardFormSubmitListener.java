package app.cardform;

/**
 * A listener to be called when a valid form has been submitted.
 */
public interface CardFormSubmitListener {

    /**
     * Carries no data; the submitted values must be read elsewhere.
     */
    public void onCardFormSubmit();

}
