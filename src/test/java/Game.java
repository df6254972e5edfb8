import java.lang.reflect.Field;
import java.util.Vector;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import static org.junit.Assert.fail;


/**
 * Starts the real MIDlet once in MicroEmulator's headless mode and drives DizhuCanvas by its keys,
 * waiting, bounded, on the game's own state.
 */
final class Game {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SELECT = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    /**
     * What the emulator was told, platformRequest's URLs among it.
     */
    static final Vector messages = new Vector();
    static DizhuCanvas canvas;

    interface Check {
        boolean holds();
    }

    static synchronized DizhuCanvas start() {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Message.addListener(new MessageListener() {
                public void showMessage(int level, String title, String text, Throwable throwable) {
                    messages.addElement(text);
                }
            });
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "SK_MIDlet"});
            waitFor("the canvas", new Check() {
                public boolean holds() {
                    return DizhuCanvas.instance != null;
                }
            });
            canvas = DizhuCanvas.instance;
        }
        return canvas;
    }

    static void waitFor(String what, Check check) {
        long end = System.currentTimeMillis() + 30000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state " + get("state") + ", phase "
                        + canvas.phase + ")");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // a field of the canvas, private ones too
    static Field field(String name) {
        try {
            Field field = DizhuCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // an int, byte or boolean field of the canvas, booleans as 0 and 1
    static int get(String name) {
        try {
            Object value = field(name).get(canvas);
            return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0)
                    : ((Number) value).intValue();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Check is(final String name, final int value) {
        return new Check() {
            public boolean holds() {
                return get(name) == value;
            }
        };
    }

    static void waitFor(String name, int value) {
        waitFor(name + " " + value, is(name, value));
    }

    static void waitForBidding() {
        waitFor("the bidding", new Check() {
            public boolean holds() {
                return get("state") == 3 && canvas.phase == 16;
            }
        });
    }

    /**
     * Presses the key, waits until the game has taken it as the check says, and releases it. A
     * press that lands while the game clears its keys is lost, as a quick tap on the phone: three
     * frames without the check holding press the key again.
     */
    static void press(int key, String what, final Check check) {
        for (int tries = 0; tries < 10; tries++) {
            final int frame = get("frameCount");
            canvas.keyPressed(key);
            waitFor(what, new Check() {
                public boolean holds() {
                    return check.holds() || get("frameCount") >= frame + 3;
                }
            });
            boolean taken = check.holds();
            canvas.keyReleased(key);
            if (taken) {
                return;
            }
        }
        fail("the game did not take the key for " + what);
    }

    static void press(int key, String name, int value) {
        press(key, name + " " + value, is(name, value));
    }

    // holds the key down while the given number of frames pass
    static void pressFor(int key, int frames) {
        final int until = get("frameCount") + frames;
        canvas.keyPressed(key);
        waitFor(frames + " frames", new Check() {
            public boolean holds() {
                return get("frameCount") >= until;
            }
        });
        canvas.keyReleased(key);
    }

    // main menu entry: moves right to it from wherever the cursor is
    static void menuEntry(int entry) {
        while (get("menuIndex") != entry) {
            final int from = get("menuIndex");
            press(RIGHT, "the menu cursor to move", new Check() {
                public boolean holds() {
                    return get("menuIndex") != from;
                }
            });
        }
    }

    // test setup: moves the card to seat 0 from the seat that holds it, for seat 0's lowest card
    static void giveSeatZero(int card) {
        Seat human = DizhuCanvas.seats[0];
        for (int i = 1; i < 3; i++) {
            Seat seat = DizhuCanvas.seats[i];
            int index = seat.handCards.indexOf(new Integer(card));
            if (index >= 0) {
                int given = CardLogic.intAt(human.handCards, 0);
                human.handCards.removeElementAt(0);
                human.handValues.removeElementAt(0);
                seat.handCards.removeElementAt(index);
                seat.handValues.removeElementAt(index);
                CardLogic.addCard(human, card);
                CardLogic.addCard(seat, given);
            }
        }
    }

    // on the hero list: confirms the three letters of the name, then goes back to the main menu
    static void enterName() {
        press(SELECT, "firstLetterSet", 1);
        press(SELECT, "secondLetterSet", 1);
        press(SELECT, "enteringName", 0);
        press(RIGHT_SOFT, "state", 2);
    }

    /**
     * Plays the human's turns until the result shows: the cursor card alone when leading, a pass
     * otherwise. The computer players play the rest.
     */
    static void playRound() {
        while (canvas.phase != 13) {
            waitFor("the human's turn or the round's end", new Check() {
                public boolean holds() {
                    return canvas.phase == 1 || canvas.phase == 13;
                }
            });
            if (canvas.phase == 13) {
                break;
            }
            if (canvas.lastSeat == 0) {
                press(UP, "a raised card", new Check() {
                    public boolean holds() {
                        return DizhuCanvas.seats[0].selected.size() == 1;
                    }
                });
            }
            press(canvas.lastSeat == 0 ? SELECT : RIGHT_SOFT, "the turn to pass on", new Check() {
                public boolean holds() {
                    return canvas.phase != 1;
                }
            });
        }
        press(SELECT, "phase", 11);
    }
}
