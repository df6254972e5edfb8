import java.util.Random;
import java.util.Vector;


/**
 * The rules of the round: dealing, sorting, reading a set of cards as a hand, comparing hands and
 * the computer players' choices. Cards are coded suit * 100 + rank, ranks 3 to 15 (A = 14, 2 = 15)
 * in suits 0 to 3, and the jokers 416 and 417.
 */
public final class CardLogic {

    private static Random random = new Random();

    static int intAt(Vector vector, int i) {
        return ((Integer) vector.elementAt(i)).intValue();
    }

    // an int from min to max, both included
    static int randomInt(int min, int max) {
        return min + Math.abs(random.nextInt() % (max - min + 1));
    }

    /**
     * Shuffles the 54 cards, deals 17 to each seat and puts the last three into
     * DizhuCanvas.hiddenCards. newRound has emptied the hands before.
     */
    static void shuffleDeck() {
        int[] deck = new int[54];
        int count = 0;
        for (int suit = 0; suit < 4; suit++) {
            for (int rank = 3; rank <= 15; rank++) {
                deck[count++] = suit * 100 + rank;
            }
        }
        deck[count++] = 416;
        deck[count] = 417;
        for (int i = deck.length - 1; i > 0; i--) {
            int j = randomInt(0, i);
            int card = deck[i];
            deck[i] = deck[j];
            deck[j] = card;
        }
        for (int i = 0; i < 51; i++) {
            addCard(DizhuCanvas.seats[i % 3], deck[i]);
        }
        for (int i = 0; i < 3; i++) {
            DizhuCanvas.hiddenCards[i] = deck[51 + i];
        }
    }

    /**
     * Puts the card into handCards and its rank into handValues at its sorted place: rank
     * ascending, then suit.
     */
    static void addCard(Seat seat, int card) {
        int pos = 0;
        while (pos < seat.handCards.size() && sortKey(intAt(seat.handCards, pos)) < sortKey(card)) {
            pos++;
        }
        seat.handCards.insertElementAt(new Integer(card), pos);
        seat.handValues.insertElementAt(new Integer(card % 100), pos);
    }

    private static int sortKey(int card) {
        return card % 100 * 1000 + card;
    }

    // sorts both vectors of a seat in step
    static void arrangeHand(Seat seat) {
        Vector cards = new Vector();
        addAll(cards, seat.handCards);
        seat.handCards.removeAllElements();
        seat.handValues.removeAllElements();
        for (int i = 0; i < cards.size(); i++) {
            addCard(seat, intAt(cards, i));
        }
    }

    /**
     * Arranges seat i and bids from the strength of its hand: a point for each 2 and for the small
     * joker, two for the big joker and for each bomb. 6 points bid 3, 4 bid 2, 2 bid 1, and fewer
     * bid nothing (-1).
     */
    static void prepareSeat(int i) {
        Seat seat = DizhuCanvas.seats[i];
        arrangeHand(seat);
        int[] counts = countRanks(seat.handCards);
        int points = counts[15] + counts[16] + 2 * counts[17];
        for (int rank = 3; rank <= 15; rank++) {
            if (counts[rank] == 4) {
                points += 2;
            }
        }
        seat.bid = points >= 6 ? 3 : points >= 4 ? 2 : points >= 2 ? 1 : -1;
    }

    // how many cards of each rank, indexed by rank
    private static int[] countRanks(Vector cards) {
        int[] counts = new int[18];
        for (int i = 0; i < cards.size(); i++) {
            counts[intAt(cards, i) % 100]++;
        }
        return counts;
    }

    /**
     * The Hand that these card codes form, holding them, or null when they form none.
     */
    static Hand parseHand(Vector cards) {
        int length = cards.size();
        int[] counts = countRanks(cards);
        int type = 0;
        int rank;
        if (length == 2 && counts[16] == 1 && counts[17] == 1) {
            type = 6;
            rank = 17;
        } else if (length == 4 && (rank = run(counts, 4, 1)) != 0) {
            type = 5;
        } else if ((rank = run(counts, 1, 5)) != 0) {
            type = 1;
        } else if ((rank = run(counts, 2, 3)) != 0) {
            type = 2;
        } else if ((rank = run(counts, 3, 2)) != 0) {
            type = 3;
        } else if ((rank = triplesWithKickers(counts, length)) != 0) {
            type = 4;
        }
        if (type == 0) {
            return null;
        }
        Hand hand = new Hand(type, rank, length);
        addAll(hand.cards, cards);
        return hand;
    }

    /**
     * The top rank when the counts hold nothing but consecutive ranks, each width times, or 0. A
     * run of more than one rank must be at least shortest ranks long and end at A at the most.
     */
    private static int run(int[] counts, int width, int shortest) {
        int low = 0;
        int high = 0;
        for (int rank = 3; rank <= 17; rank++) {
            if (counts[rank] == 0) {
                continue;
            }
            if (counts[rank] != width || high != 0 && rank != high + 1) {
                return 0;
            }
            if (low == 0) {
                low = rank;
            }
            high = rank;
        }
        int ranks = high - low + 1;
        if (high == 0 || ranks > 1 && (ranks < shortest || high > 14)) {
            return 0;
        }
        return high;
    }

    /**
     * The top rank of a triple, or of a run of triples ending at A at the most, that comes with
     * one single for each triple (4 cards a triple) or one pair for each (5 cards a triple), or 0.
     */
    private static int triplesWithKickers(int[] counts, int length) {
        for (int kicker = 1; kicker <= 2; kicker++) {
            if (length == 0 || length % (3 + kicker) != 0) {
                continue;
            }
            int triples = length / (3 + kicker);
            for (int high = 15; high - triples + 1 >= 3; high--) {
                if (triples > 1 && high > 14) {
                    continue;
                }
                int[] rest = new int[18];
                System.arraycopy(counts, 0, rest, 0, 18);
                boolean found = true;
                for (int rank = high - triples + 1; rank <= high; rank++) {
                    found = found && rest[rank] >= 3;
                    rest[rank] -= 3;
                }
                for (int rank = 3; rank <= 17 && kicker == 2; rank++) {
                    found = found && rest[rank] % 2 == 0;
                }
                if (found) {
                    return high;
                }
            }
        }
        return 0;
    }

    /**
     * Anything beats type 0 and the rocket beats everything. A bomb beats every other type and a
     * lower bomb; otherwise only the same type and length with a higher rank beats a hand.
     */
    static boolean beats(Hand last, Hand hand) {
        if (last.type == 0 || hand.type == 6) {
            return true;
        }
        if (hand.type == 5 && last.type < 5) {
            return true;
        }
        return hand.type == last.type && hand.length == last.length && hand.rank > last.rank;
    }

    /**
     * A computer player's lead: the whole hand when it forms one hand, else the cards of its
     * lowest rank, breaking no bomb and not the rocket while other cards remain.
     */
    static Hand leadHand(Seat seat) {
        Hand whole = parseHand(seat.handCards);
        if (whole != null) {
            return whole;
        }
        int[] counts = countRanks(seat.handCards);
        boolean rocket = counts[16] == 1 && counts[17] == 1;
        for (int rank = 3; rank <= 17; rank++) {
            if (counts[rank] > 0 && counts[rank] < 4 && !(rocket && rank >= 16)) {
                return parseHand(cardsOf(seat, rank, counts[rank]));
            }
        }
        for (int rank = 3; rank <= 15; rank++) {
            if (counts[rank] == 4) {
                return parseHand(cardsOf(seat, rank, 4));
            }
        }
        return null;
    }

    /**
     * A computer player's answer: a pass (null) when the last hand came from its partner, neither
     * of them the landlord; else the lowest hand of its cards that beats last, of the same type and
     * length first, then a bomb, then the rocket, or a pass when it has none.
     */
    static HandChoice followHand(Hand last, Seat seat, int lastSeat) {
        int landlord = DizhuCanvas.instance.landlordSeat;
        if (seat.index != landlord && lastSeat != landlord) {
            return null;
        }
        Hand hand = sameKind(seat, last);
        if (hand == null && last.type < 5) {
            hand = sameKind(seat, new Hand(5, 0, 4));
        }
        if (hand == null) {
            Vector jokers = cardsOf(seat, 16, 1);
            addAll(jokers, cardsOf(seat, 17, 1));
            hand = parseHand(jokers);
        }
        if (hand == null || !beats(last, hand)) {
            return null;
        }
        return new HandChoice(hand);
    }

    /**
     * The lowest hand of the seat's cards of the type and length of last, ranked above it, or
     * null. Types 1 to 5 only.
     */
    private static Hand sameKind(Seat seat, Hand last) {
        if (last.type < 1 || last.type > 5) {
            return null;
        }
        int[] counts = countRanks(seat.handCards);
        // cards of each rank in the main part, and of each kicker
        int width = last.type == 5 ? 4 : last.type == 4 ? 3 : last.type;
        int kicker = last.type != 4 ? 0 : last.length % 4 == 0 ? 1 : 2;
        int ranks = last.length / (width + kicker);
        for (int high = last.rank + 1; high <= 17; high++) {
            int low = high - ranks + 1;
            boolean found = low >= 3 && (ranks == 1 || high <= 14);
            for (int rank = low; rank <= high && found; rank++) {
                found = counts[rank] >= width;
            }
            if (!found) {
                continue;
            }
            Vector cards = new Vector();
            for (int rank = low; rank <= high; rank++) {
                addAll(cards, cardsOf(seat, rank, width));
            }
            for (int rank = 3; rank <= 17 && cards.size() < last.length; rank++) {
                if ((rank < low || rank > high) && counts[rank] >= kicker) {
                    addAll(cards, cardsOf(seat, rank, kicker));
                }
            }
            Hand hand = parseHand(cards);
            if (hand != null && beats(last, hand)) {
                return hand;
            }
        }
        return null;
    }

    // the first count cards of this rank in the seat's hand, fewer when it holds fewer
    private static Vector cardsOf(Seat seat, int rank, int count) {
        Vector cards = new Vector();
        for (int i = 0; i < seat.handCards.size() && cards.size() < count; i++) {
            if (intAt(seat.handValues, i) == rank) {
                cards.addElement(seat.handCards.elementAt(i));
            }
        }
        return cards;
    }

    private static void addAll(Vector to, Vector from) {
        for (int i = 0; i < from.size(); i++) {
            to.addElement(from.elementAt(i));
        }
    }

    /**
     * Clears the seat's previous play and moves the hand's cards from handCards/handValues to
     * playedCards/playedValues, as DizhuCanvas does it for the human.
     */
    static void removePlayed(Hand hand, Seat seat) {
        seat.playedCards.removeAllElements();
        seat.playedValues.removeAllElements();
        for (int i = 0; i < hand.cards.size(); i++) {
            int index = seat.handCards.indexOf(hand.cards.elementAt(i));
            seat.playedCards.addElement(seat.handCards.elementAt(index));
            seat.playedValues.addElement(seat.handValues.elementAt(index));
            seat.handCards.removeElementAt(index);
            seat.handValues.removeElementAt(index);
        }
    }
}
