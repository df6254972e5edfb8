/*
 * Drives the game end to end as a player would, through one DizhuCanvas that Game.start returns
 * once for the whole class. The tests run in name order, a01 to a15, because of NAME_ASCENDING,
 * and each expects the screen, score, items and record stores that the test before it left behind.
 * Running one test alone, or renaming one out of order, breaks the chain. Each step sends a key
 * through Game and names the canvas field, or the Check, that it expects to change. The three
 * private helpers write and read the record stores the game keeps its score and progress in.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * What a player does, in the order a player meets it, through SK_MIDlet and DizhuCanvas as the
 * game joins them. Each test starts where the one before it left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GamePlayTest {

    private static DizhuCanvas canvas;

    @BeforeClass
    public static void startGame() {
        canvas = Game.start();
    }

    @Test
    public void a01SplashThenAnyKeyLoadsTheMainMenu() {
        // Waits on the state value 200 before any key, so the first press cannot land before that
        // screen is up.
        Game.waitFor("state", 200);
        // This Check form presses RIGHT, labelled "the loading screen", and passes once state is
        // no longer 200. Any key leaves that screen, so no exact target value is named.
        Game.press(Game.RIGHT, "the loading screen", new Game.Check() {
            public boolean holds() {
                return Game.get("state") != 200;
            }
        });
        assertEquals(0, Game.get("state"));
        Game.waitFor("state", 2);
        assertEquals(0, Game.get("menuIndex"));
    }

    @Test
    public void a02MainMenuSkipsEntryTwoAndWraps() {
        // Traces the menu as the assertions expect it: 0 to 1, then 1 to 3 with entry 2 passed
        // over, then back 3 to 1 to 0. Pressing LEFT at 0 wraps to 6, and pressing RIGHT at 6
        // wraps to 0. That leaves menuIndex at 0 for a03.
        Game.press(Game.RIGHT, "menuIndex", 1);
        Game.press(Game.RIGHT, "menuIndex", 3);
        Game.press(Game.LEFT, "menuIndex", 1);
        Game.press(Game.LEFT, "menuIndex", 0);
        Game.press(Game.LEFT, "menuIndex", 6);
        Game.press(Game.RIGHT, "menuIndex", 0);
    }

    @Test
    public void a03SoundSettingsTurnMusicOnAndOff() {
        Game.menuEntry(3);
        Game.press(Game.LEFT_SOFT, "state", 10);
        // The same soft key is expected to flip soundOn from 0 to 1 and back to 0, so the test
        // ends with sound off.
        Game.press(Game.LEFT_SOFT, "soundOn", 1);
        Game.press(Game.LEFT_SOFT, "soundOn", 0);
        Game.press(Game.RIGHT_SOFT, "state", 2);
    }

    @Test
    public void a04HelpStaysWhenItFitsAndGoesBack() {
        Game.menuEntry(4);
        Game.press(Game.SELECT, "state", 104);
        Game.pressFor(Game.DOWN, 3);
        // After DOWN is pressed, textY must still be 26. Per the message, text that fits is not
        // scrolled.
        assertEquals("ten lines fit, so the text stays", 26, Game.get("textY"));
        Game.press(Game.RIGHT_SOFT, "state", 2);
    }

    @Test
    public void a05PublisherTextStaysWhenItFitsAndGoesBack() {
        Game.menuEntry(5);
        Game.press(Game.SELECT, "state", 107);
        Game.pressFor(Game.DOWN, 3);
        assertEquals("three lines do not scroll", 0, Game.get("scrollY"));
        Game.press(Game.RIGHT_SOFT, "state", 2);
    }

    @Test
    public void a06ExitPromptsGoBackToTheMenu() {
        Game.menuEntry(6);
        // Entry 6 and entry 1 each open their own prompt (states 151 and 150). The right soft key
        // backs out of both, and running stays 1, so the MIDlet is still alive for a07.
        Game.press(Game.SELECT, "state", 151);
        Game.press(Game.RIGHT_SOFT, "state", 2);
        Game.menuEntry(1);
        Game.press(Game.SELECT, "state", 150);
        Game.press(Game.RIGHT_SOFT, "state", 2);
        assertTrue(Game.get("running") == 1);
    }

    @Test
    public void a07StoryIntroductionScrollsAndSkipsToTheModeScreen() {
        Game.menuEntry(0);
        Game.press(Game.SELECT, "state", 111);
        // Keeps the first text position, then waits until textY is smaller than it, which shows
        // the story moving up on its own before it is skipped.
        final int top = Game.get("textY");
        Game.waitFor("the story to scroll", new Game.Check() {
            public boolean holds() {
                return Game.get("textY") < top;
            }
        });
        Game.press(Game.RIGHT_SOFT, "skipState", 2);
        Game.waitFor("state", 50);
    }

    @Test
    public void a08StoryModeResumesTheSavedScoreWithUnlockedCharactersOnly() throws Exception {
        // Writes a saved score of 1000 into store "11" before story mode opens, so the game has a
        // score to resume. Passing true creates the store if it is missing.
        RecordStore store = RecordStore.openRecordStore("11", true);
        byte[] data = encode(1000);
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
        Game.press(Game.RIGHT, "menuIndex", 1);
        Game.press(Game.SELECT, "state", 52);
        assertEquals(1000, Game.get("score"));
        Game.press(Game.RIGHT, "menuIndex", 1);
        // Entry 1 is expected to be locked here: SELECT is pressed and state must remain 52.
        Game.pressFor(Game.SELECT, 5);
        assertEquals("a locked character is refused", 52, Game.get("state"));
        Game.press(Game.LEFT, "menuIndex", 0);
        Game.press(Game.SELECT, "state", 53);
        Game.waitFor("state", 3);
        assertEquals(0, Game.get("selectedPlayer"));
    }

    @Test
    public void a09StoryRoundIsSavedAndOpensTheNextCharacter() throws Exception {
        Game.waitForBidding();
        // A dealt hand is 17 cards. Taking the landlord seat adds the three kept cards, so seat 0
        // goes to 20.
        assertEquals(17, DizhuCanvas.seats[0].handCards.size());
        Game.press(Game.SELECT, "phase", 12);
        assertEquals(0, canvas.landlordSeat);
        assertEquals(20, DizhuCanvas.seats[0].handCards.size());
        Game.playRound();
        long sum = 0;
        for (int i = 0; i < 3; i++) {
            sum += DizhuCanvas.seats[i].score;
        }
        // The round is zero-sum, so the three seat scores must add to 0.
        assertEquals("the three seats' scores", 0, sum);
        Game.waitFor("scoreAdded", 1);
        // The stored score is the resumed 1000 plus seat 0's round result. For example, a round
        // result of 200 gives 1200, and decode must read that same 1200 from record 1 of "11".
        assertEquals(1000 + DizhuCanvas.seats[0].score, Game.get("score"));
        assertEquals(Game.get("score"), decode(read("11")));
        // The first byte of "levelddz" becomes 1 once the first story round is won, which a08's
        // locked choice depended on.
        assertEquals(1, read("levelddz")[0]);
        Game.press(Game.SELECT, "state", 56);
        Game.press(Game.SELECT, "state", 3);
        assertEquals(17, DizhuCanvas.seats[0].handCards.size());
    }

    @Test
    public void a10GameMenuHelpSoundResumeAndBackToTheMenuWithANameEntry() {
        Game.waitForBidding();
        Game.press(Game.LEFT_SOFT, "state", 7);
        Game.press(Game.DOWN, "subMenuIndex", 1);
        // SELECT on sub-menu item 1 reaches state 104, the same value a04's help reached. Item 2
        // reaches 10, a03's sound screen.
        Game.press(Game.SELECT, "state", 104);
        Game.press(Game.RIGHT_SOFT, "state", 7);
        Game.press(Game.DOWN, "subMenuIndex", 2);
        Game.press(Game.SELECT, "state", 10);
        Game.press(Game.RIGHT_SOFT, "state", 7);
        Game.press(Game.UP, "subMenuIndex", 1);
        Game.press(Game.UP, "subMenuIndex", 0);
        Game.press(Game.SELECT, "state", 3);
        // Resuming the game must keep the canvas in phase 16, the bidding phase that
        // waitForBidding waited for.
        assertEquals(16, canvas.phase);
        Game.press(Game.LEFT_SOFT, "state", 7);
        Game.press(Game.UP, "subMenuIndex", 3);
        Game.press(Game.SELECT, "state", 153);
        Game.press(Game.LEFT_SOFT, "state", 101);
        assertEquals(1, Game.get("enteringName"));
        Game.press(Game.RIGHT, "letterIndex", 1);
        Game.enterName();
    }

    @Test
    public void a11FreeModeRoundEndsAndAnyKeyDealsTheNextRound() {
        Game.menuEntry(0);
        Game.press(Game.SELECT, "state", 111);
        Game.press(Game.RIGHT_SOFT, "skipState", 2);
        Game.waitFor("state", 50);
        Game.press(Game.SELECT, "state", 51);
        Game.press(Game.RIGHT, "menuIndex", 1);
        Game.press(Game.RIGHT, "menuIndex", 2);
        Game.press(Game.SELECT, "state", 53);
        Game.waitForBidding();
        assertEquals(0, Game.get("score"));
        int[] characters = {Game.get("selectedPlayer"), Game.get("opponent1"), Game.get("opponent2")};
        assertEquals(2, characters[0]);
        assertTrue(characters[0] != characters[1] && characters[1] != characters[2] && characters[0] != characters[2]);
        // Bids are set straight on the computer seats, so the outcome does not depend on their
        // choices.
        DizhuCanvas.seats[1].bid = 2;
        DizhuCanvas.seats[2].bid = 1;
        Game.press(Game.RIGHT, "cursorIndex", 1);
        Game.press(Game.RIGHT, "cursorIndex", 2);
        Game.press(Game.SELECT, "phase", 12);
        // With seat 1 given bid 2 and seat 2 bid 1, seat 1 is expected to be landlord with
        // bidLevel 2.
        assertEquals("the higher bid takes the landlord seat", 1, canvas.landlordSeat);
        assertEquals(2, Game.get("bidLevel"));
        Game.playRound();
        Game.waitFor("scoreAdded", 1);
        assertEquals(DizhuCanvas.seats[0].score, Game.get("score"));
        // Checks canvas.phase rather than a field name: any key, here LEFT, must move the game out
        // of phase 11 and deal a fresh 17-card hand.
        Game.press(Game.LEFT, "the next round", new Game.Check() {
            public boolean holds() {
                return canvas.phase != 11;
            }
        });
        assertEquals(17, DizhuCanvas.seats[0].handCards.size());
    }

    @Test
    public void a12AnItemIsUsedFromTheBidBarThenNobodyBidsMakesSeatOneTheLandlordAtOne() throws Exception {
        Game.waitForBidding();
        // Both computer seats pass with -1, so after the human passes too, seat 1 is expected to
        // be landlord at bid level 1.
        DizhuCanvas.seats[1].bid = -1;
        DizhuCanvas.seats[2].bid = -1;
        // two items as if bought: no key reaches the shop
        int[] itemCounts = (int[]) Game.field("itemCounts").get(canvas);
        itemCounts[0] = 2;
        Game.press(Game.LEFT, "cursorIndex", 4);
        Game.press(Game.SELECT, "phase", 17);
        Game.press(Game.SELECT, "activeItem", 0);
        // Using an item from the bar takes one from the count of 2. The 1 left is what a15 expects
        // to find saved.
        assertEquals(1, itemCounts[0]);
        Game.press(Game.RIGHT_SOFT, "phase", 16);
        Game.press(Game.LEFT, "cursorIndex", 3);
        Game.press(Game.SELECT, "phase", 12);
        assertEquals(1, canvas.landlordSeat);
        assertEquals(1, Game.get("bidLevel"));
        assertEquals(20, DizhuCanvas.seats[1].handCards.size());
    }

    @Test
    public void a13PauseByTheRightSoftKeyOrAHiddenScreenAndResume() {
        Game.press(Game.RIGHT_SOFT, "state", 54);
        Game.press(Game.RIGHT_SOFT, "state", 3);
        // Called directly, as the platform would when the canvas is hidden. It must pause to state
        // 54 just like the right soft key.
        canvas.hideNotify();
        assertEquals(54, Game.get("state"));
        Game.press(Game.RIGHT_SOFT, "state", 3);
        assertEquals(12, canvas.phase);
    }

    @Test
    public void a14TheRocketDoublesTheStakeAndShowsTheExplosion() {
        Game.press(Game.RIGHT_SOFT, "state", 54);
        // Cards are added while paused (state 54), so seat zero's hand cannot change mid-turn
        // before play resumes.
        Game.giveSeatZero(416);
        Game.giveSeatZero(417);
        Game.press(Game.RIGHT_SOFT, "state", 3);
        Game.waitFor("phase", 1);
        int multiplier = Game.get("multiplier");
        final Seat human = DizhuCanvas.seats[0];
        // Each Check reads the human Seat's selected list and cursor: first one card raised, then
        // the cursor moved to position 16, then two cards raised.
        Game.press(Game.UP, "the big joker raised", new Game.Check() {
            public boolean holds() {
                return human.selected.size() == 1;
            }
        });
        Game.press(Game.LEFT, "the cursor on the small joker", new Game.Check() {
            public boolean holds() {
                return human.cursor == 16;
            }
        });
        Game.press(Game.UP, "both jokers raised", new Game.Check() {
            public boolean holds() {
                return human.selected.size() == 2;
            }
        });
        Game.press(Game.SELECT, "showBomb", 1);
        // Playing the pair must double the multiplier read just before the play.
        assertEquals(multiplier * 2, Game.get("multiplier"));
        assertEquals(15, human.handCards.size());
    }

    @Test
    public void a15BackToTheMenuKeepsTheItemsThenExitAsksOpensTheLinkAndQuits() throws Exception {
        Game.press(Game.LEFT_SOFT, "state", 7);
        Game.press(Game.UP, "subMenuIndex", 3);
        Game.press(Game.SELECT, "state", 153);
        // a score of 0 places on no hero row, so the items are saved with no name entry
        Game.field("score").setInt(canvas, 0);
        Game.press(Game.LEFT_SOFT, "state", 2);
        // read back as on the next start, into a new RankStore
        Game.field("rankStore").set(canvas, new RankStore());
        Method loadRanks = DizhuCanvas.class.getDeclaredMethod("loadRanks", new Class[0]);
        loadRanks.setAccessible(true);
        loadRanks.invoke(canvas, new Object[0]);
        assertEquals("the item left from a12", 1, ((int[]) Game.field("itemCounts").get(canvas))[0]);
        Game.menuEntry(6);
        Game.press(Game.SELECT, "state", 151);
        Game.press(Game.LEFT_SOFT, "state", 152);
        final SK_MIDlet midlet = SK_MIDlet.instance;
        // Done once the emulator's current MIDlet is no longer the one saved on the line above,
        // and the running flag must then be false.
        Game.press(Game.LEFT_SOFT, "the MIDlet to end", new Game.Check() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
        assertFalse(Game.get("running") == 1);
        // Exiting must also produce the link text in Game.messages, though perhaps only after the
        // MIDlet has ended, so the test waits for it.
        Game.waitFor("the link", new Game.Check() {
            public boolean holds() {
                return Game.messages.toString().indexOf("http://games.example/gamecms/go/jpgd") >= 0;
            }
        });
    }

    private static byte[] encode(int score) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Four bytes, high byte first, as DataOutputStream writes an int: 1000 becomes 0, 0, 3,
        // 232.
        new DataOutputStream(bytes).writeInt(score);
        return bytes.toByteArray();
    }

    private static int decode(byte[] data) throws Exception {
        // Reads the first four bytes back as one int. A record shorter than four bytes throws
        // EOFException.
        return new DataInputStream(new ByteArrayInputStream(data)).readInt();
    }

    private static byte[] read(String name) throws Exception {
        // Passing false opens the store only if it exists, and otherwise throws. Record ID 1 is
        // the first record added to a new store.
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }
}
