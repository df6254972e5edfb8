import java.util.Vector;


/**
 * One hand of cards. Types: 0 nothing to beat, 1 a single or a straight, 2 a pair or a run of
 * pairs, 3 a triple or a run of triples, 4 triples with one single or one pair each, 5 a bomb and
 * 6 the rocket; 5 and 6 double the stake. rank is the highest rank of the main part, length the
 * number of cards.
 */
public final class Hand {

    int type;
    int rank;
    int length;
    /**
     * The card codes, when CardLogic made the hand from a seat's cards; removePlayed moves them.
     */
    Vector cards = new Vector();

    public Hand(int type, int rank, int length) {
        this.type = type;
        this.rank = rank;
        this.length = length;
    }
}
