/**
 * A computer player's answer to the last hand: the hand that it plays.
 */
public final class HandChoice {

    Hand hand;

    public HandChoice(Hand hand) {
        this.hand = hand;
    }
}
