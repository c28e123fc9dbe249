package app.cardform;

/**
 * A listener to be called when the card form becomes valid/invalid.
 */
public interface CardFormValidListener {

    /**
     * One method covers both transitions, told apart only by the flag.
     */
    public void onCardFormValid(boolean valid);

}
