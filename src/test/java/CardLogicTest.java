/*
 * Tests CardLogic against the running game, because followHand reads
 * DizhuCanvas.instance.landlordSeat and shuffleDeck and prepareSeat work on the static
 * DizhuCanvas.seats. startGame launches the MIDlet once before any test. The helpers build card
 * vectors and hands, and detached seats through addCard. clearSeats empties the shared seats
 * before each test that deals into them. The tests cover parsing, beating, following, leading,
 * removing a play, dealing and bidding, and each builds the state it checks.
 */
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules that a round rests on. Cards are coded suit * 100 + rank: 3 is the 3 of suit 0, 114
 * the A of suit 1, 215 the 2 of suit 2, 416 and 417 the jokers.
 */
public class CardLogicTest {

    /**
     * Runs before any test, since seat() passes DizhuCanvas.instance and several tests deal into
     * DizhuCanvas.seats, both of which exist only after the game has started.
     */
    @BeforeClass
    public static void startGame() {
        Game.start();
    }

    private static Vector cards(int[] codes) {
        Vector cards = new Vector();
        for (int i = 0; i < codes.length; i++) {
            cards.addElement(new Integer(codes[i]));
        }
        return cards;
    }

    private static Hand parse(int[] codes) {
        return CardLogic.parseHand(cards(codes));
    }

    /**
     * The seat is not one of DizhuCanvas.seats, and addCard sorts the cards whatever order the
     * codes come in, so {7, 3, 5, 4, 6} is held as 3 to 7.
     */
    private static Seat seat(int index, int[] codes) {
        Seat seat = new Seat(DizhuCanvas.instance, index);
        for (int i = 0; i < codes.length; i++) {
            CardLogic.addCard(seat, codes[i]);
        }
        return seat;
    }

    /**
     * shuffleDeck appends to the hands without emptying them, so a second deal without this would
     * leave 34 cards in a seat.
     */
    private static void clearSeats() {
        for (int i = 0; i < 3; i++) {
            DizhuCanvas.seats[i].handCards.removeAllElements();
            DizhuCanvas.seats[i].handValues.removeAllElements();
        }
    }

    private static void assertHand(int type, int rank, int length, Hand hand) {
        assertEquals("type", type, hand.type);
        assertEquals("rank", rank, hand.rank);
        assertEquals("length", length, hand.length);
        // parseHand copies the codes into hand.cards, so their count must match length.
        assertEquals(length, hand.cards.size());
    }

    @Test
    public void parseHandReadsEveryType() {
        // A lone joker reads as a single of rank 17: the A limit in run applies only to runs of
        // more than one rank.
        assertHand(1, 17, 1, parse(new int[] {417}));
        assertHand(1, 14, 5, parse(new int[] {10, 111, 12, 213, 314}));
        assertHand(2, 15, 2, parse(new int[] {15, 115}));
        assertHand(2, 7, 6, parse(new int[] {105, 5, 6, 306, 7, 207}));
        assertHand(3, 9, 3, parse(new int[] {9, 109, 209}));
        assertHand(3, 14, 6, parse(new int[] {13, 113, 213, 14, 114, 214}));
        // 8, 3, 108, 208 is no bomb and no run, so triplesWithKickers takes kicker 1 (4 % 4 == 0,
        // one triple) and scans down from 15 until rank 8 holds three cards.
        assertHand(4, 8, 4, parse(new int[] {8, 3, 108, 208}));
        assertHand(4, 8, 5, parse(new int[] {8, 108, 208, 3, 103}));
        assertHand(4, 11, 8, parse(new int[] {10, 110, 210, 11, 111, 211, 3, 417}));
        // Ten cards fail kicker 1 (10 % 4 != 0); with kicker 2 they make two triples, and the
        // leftovers 3, 103, 15 and 115 have even counts.
        assertHand(4, 11, 10, parse(new int[] {10, 110, 210, 11, 111, 211, 3, 103, 15, 115}));
        assertHand(5, 6, 4, parse(new int[] {6, 106, 206, 306}));
        assertHand(6, 17, 2, parse(new int[] {416, 417}));
    }

    @Test
    public void parseHandRejectsSetsThatAreNoHand() {
        assertNull("a 2 in a straight", parse(new int[] {11, 12, 13, 14, 15}));
        assertNull("four cards in a straight", parse(new int[] {3, 4, 5, 6}));
        assertNull("mixed ranks", parse(new int[] {3, 5}));
        // run(counts, 2, 3) rejects two pairs as shorter than three ranks, and no rank holds three
        // cards for a triple.
        assertNull("two pairs in a row", parse(new int[] {3, 103, 4, 104}));
        assertNull("pairs not in a row", parse(new int[] {3, 103, 4, 104, 6, 106}));
        assertNull("a triple with two singles", parse(new int[] {3, 103, 203, 4, 5}));
        // The two jokers have different ranks, so each leftover count is 1, which is odd, and a
        // pair kicker fails.
        assertNull("a triple with a joker pair", parse(new int[] {3, 103, 203, 416, 417}));
        assertNull("triples not in a row", parse(new int[] {3, 103, 203, 5, 105, 205}));
        // Six cards are neither 4 + 2 singles (6 % 4) nor a pair kicker (6 % 5), and the four 3s
        // are no run of width 1, 2 or 3.
        assertNull("four with two", parse(new int[] {3, 103, 203, 303, 4, 5}));
        assertNull("no cards", parse(new int[] {}));
    }

    @Test
    public void beatsComparesTypeLengthAndRankAndBombsBeatTheRest() {
        Hand single9 = parse(new int[] {9});
        Hand straight = parse(new int[] {3, 4, 5, 6, 7});
        Hand bomb4 = parse(new int[] {4, 104, 204, 304});
        Hand bomb5 = parse(new int[] {5, 105, 205, 305});
        Hand rocket = parse(new int[] {416, 417});
        // A hand of type 0 is beaten by any hand, as at a lead.
        assertTrue(CardLogic.beats(new Hand(0, 0, 0), single9));
        assertTrue(CardLogic.beats(single9, parse(new int[] {110})));
        assertFalse("the same rank", CardLogic.beats(single9, parse(new int[] {109})));
        assertFalse("another type", CardLogic.beats(single9, parse(new int[] {10, 110})));
        assertTrue(CardLogic.beats(straight, parse(new int[] {4, 5, 6, 7, 8})));
        // The longer straight ranks higher but has another length, so it does not beat.
        assertFalse("another length", CardLogic.beats(straight, parse(new int[] {4, 5, 6, 7, 8, 9})));
        assertTrue(CardLogic.beats(straight, bomb4));
        assertTrue(CardLogic.beats(bomb4, bomb5));
        assertFalse(CardLogic.beats(bomb5, bomb4));
        assertTrue(CardLogic.beats(bomb5, rocket));
        assertFalse(CardLogic.beats(rocket, bomb5));
    }

    @Test
    public void followHandPassesOnItsPartnerAndNeverPlaysALosingHand() {
        // With seat 0 as landlord, seat 2 passes on seat 1's hand because neither is the landlord;
        // against seat 0, sameKind scans up from rank 9 and plays the 9.
        DizhuCanvas.instance.landlordSeat = 0;
        Seat seat = seat(2, new int[] {5, 9, 13});
        assertNull("the partner's hand", CardLogic.followHand(parse(new int[] {8}), seat, 1));
        assertEquals(9, CardLogic.followHand(parse(new int[] {8}), seat, 0).hand.rank);
        assertNull("nothing beats it", CardLogic.followHand(parse(new int[] {14}), seat, 0));
        // sameKind finds no pair above the 2s, so followHand tries a bomb above rank 0; the first
        // rank with four cards is 4, and the rocket stays in the hand.
        Seat bomber = seat(1, new int[] {3, 4, 104, 204, 304, 416, 417});
        assertHand(5, 4, 4, CardLogic.followHand(parse(new int[] {15, 115}), bomber, 0).hand);
        // Only a higher bomb could beat a bomb, and the 4s are lower, so the jokers together form
        // the rocket.
        assertHand(6, 17, 2, CardLogic.followHand(parse(new int[] {6, 106, 206, 306}), bomber, 0).hand);
        Hand[] lasts = {parse(new int[] {8}), parse(new int[] {5, 6, 7, 8, 9}),
                parse(new int[] {5, 105, 6, 106, 7, 107}), parse(new int[] {5, 105, 205, 6, 106, 206}),
                parse(new int[] {9, 109, 209, 4}), parse(new int[] {9, 109, 209, 4, 104}),
                parse(new int[] {7, 107, 207, 307}), parse(new int[] {15})};
        // followHand takes no cards from the hand, so the same 17 cards answer all eight hands of
        // each deal; each answer must beat the hand and use only the seat's cards.
        for (int round = 0; round < 200; round++) {
            clearSeats();
            CardLogic.shuffleDeck();
            for (int k = 0; k < lasts.length; k++) {
                for (int i = 1; i < 3; i++) {
                    HandChoice choice = CardLogic.followHand(lasts[k], DizhuCanvas.seats[i], 0);
                    if (choice != null) {
                        assertTrue(CardLogic.beats(lasts[k], choice.hand));
                        for (int j = 0; j < choice.hand.cards.size(); j++) {
                            assertTrue(DizhuCanvas.seats[i].handCards.contains(choice.hand.cards.elementAt(j)));
                        }
                    }
                }
            }
        }
    }

    @Test
    public void leadHandPlaysTheWholeHandOrItsLowestCardsWithoutBreakingABomb() {
        assertHand(1, 7, 5, CardLogic.leadHand(seat(1, new int[] {7, 3, 5, 4, 6})));
        // The four 3s count 4 and are skipped as a bomb, so the lowest playable rank is the single
        // 5.
        assertHand(1, 5, 1, CardLogic.leadHand(seat(1, new int[] {3, 103, 203, 303, 5, 13})));
        assertHand(2, 8, 2, CardLogic.leadHand(seat(1, new int[] {8, 108, 416, 417, 15})));
    }

    @Test
    public void removePlayedMovesTheHandsCardsAndClearsThePreviousPlay() {
        // The hand is sorted as 3, 9, 109, 14, while the hand to play lists 109 before 9, and
        // removePlayed takes its cards in the hand's order.
        Seat seat = seat(1, new int[] {3, 9, 109, 14});
        seat.playedCards.addElement(new Integer(12));
        seat.playedValues.addElement(new Integer(12));
        CardLogic.removePlayed(parse(new int[] {109, 9}), seat);
        // Suit 0 codes equal their ranks, so one vector serves for both the cards and the values.
        assertEquals(cards(new int[] {3, 14}), seat.handCards);
        assertEquals(cards(new int[] {3, 14}), seat.handValues);
        assertEquals(2, seat.playedCards.size());
        assertEquals(cards(new int[] {9, 9}), seat.playedValues);
    }

    @Test
    public void shuffleDeckDeals17ToEachSeatAndThreeHiddenCards() {
        clearSeats();
        CardLogic.shuffleDeck();
        Vector all = new Vector();
        for (int i = 0; i < 3; i++) {
            Seat seat = DizhuCanvas.seats[i];
            assertEquals(17, seat.handCards.size());
            for (int j = 0; j < 17; j++) {
                all.addElement(seat.handCards.elementAt(j));
                assertEquals(CardLogic.intAt(seat.handCards, j) % 100, CardLogic.intAt(seat.handValues, j));
                // Only the ranks must be in order, since the suits inside a rank are not checked.
                assertTrue("sorted", j == 0 || CardLogic.intAt(seat.handValues, j - 1) <= CardLogic.intAt(seat.handValues, j));
            }
        }
        for (int i = 0; i < 3; i++) {
            all.addElement(new Integer(DizhuCanvas.hiddenCards[i]));
        }
        // removeElement fails on a missing code, and the 51 dealt and 3 hidden codes make 54, so
        // an empty vector at the end proves each card was dealt exactly once.
        for (int suit = 0; suit < 4; suit++) {
            for (int rank = 3; rank <= 15; rank++) {
                assertTrue(all.removeElement(new Integer(suit * 100 + rank)));
            }
        }
        assertTrue(all.removeElement(new Integer(416)));
        assertTrue(all.removeElement(new Integer(417)));
        assertEquals("54 distinct cards", 0, all.size());
    }

    private static int bidOf(int[] codes) {
        clearSeats();
        for (int i = 0; i < codes.length; i++) {
            CardLogic.addCard(DizhuCanvas.seats[1], codes[i]);
        }
        // prepareSeat works on a seat number, so the cards go into the shared seat 1.
        CardLogic.prepareSeat(1);
        return DizhuCanvas.seats[1].bid;
    }

    @Test
    public void prepareSeatBidsFromTheStrengthOfTheHand() {
        // The rocket gives 1 + 2 points, the two 2s give 2 and the bomb of 3s gives 2, 7 in all,
        // which is at least 6, so the bid is 3.
        assertEquals(3, bidOf(new int[] {416, 417, 15, 115, 3, 103, 203, 303}));
        // The big joker gives 2 and the two 2s give 2, 4 in all, so the bid is 2.
        assertEquals(2, bidOf(new int[] {417, 15, 115, 4}));
        assertEquals(1, bidOf(new int[] {3, 103, 203, 303, 5}));
        // The small joker alone gives 1 point, below 2, so the seat does not bid.
        assertEquals(-1, bidOf(new int[] {416, 5, 9}));
    }
}
