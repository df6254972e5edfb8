import java.util.Vector;

import javax.microedition.lcdui.Graphics;


/**
 * One player: 0 the human at the bottom, 1 the next player on the right, 2 the previous one on
 * the left. It holds the hand and the last play, and draws them in the 176x208 play area.
 */
public final class Seat {

    /**
     * Card codes, sorted by CardLogic, and their ranks at the same positions.
     */
    Vector handCards = new Vector();
    Vector handValues = new Vector();
    Vector playedCards = new Vector();
    Vector playedValues = new Vector();
    /**
     * 0-based positions of the human's raised cards, ascending.
     */
    Vector selected = new Vector();
    Vector hintCards = new Vector();
    /**
     * newRound clears these groups each round; the card logic works from handCards alone.
     */
    Vector[] cardGroups = new Vector[4];
    Vector[] splitGroups = new Vector[4];
    Vector[] comboGroups = new Vector[4];
    Vector[] followGroups = new Vector[4];
    /**
     * 3, 2 or 1, or -1 for no bid.
     */
    int bid = -1;
    /**
     * 1-based position of the human's cursor card.
     */
    int cursor = 17;
    long score;
    int index;
    private DizhuCanvas canvas;

    public Seat(DizhuCanvas canvas, int index) {
        this.canvas = canvas;
        this.index = index;
    }

    // the human's cards face up along the bottom, the selected ones raised, the cursor card marked
    void drawPlayerHand(Graphics graphics) {
        int count = handCards.size();
        for (int i = 0; i < count; i++) {
            int x = handX(i, count);
            int y = selected.contains(new Integer(i)) ? 164 : 172;
            drawCard(graphics, CardLogic.intAt(handCards, i), x, y, i == cursor - 1 ? 0xFF0000 : 0);
            if (i == cursor - 1) {
                graphics.drawImage(DizhuCanvas.mkImage, x + 12, y, 33);
            }
        }
        drawBadge(graphics, 2, 162);
    }

    // the next player's cards as backs on the right
    void drawNextHand(Graphics graphics) {
        for (int i = 0; i < handCards.size(); i++) {
            drawBack(graphics, 149, 88 + i * 2);
        }
        drawBadge(graphics, 149, 86);
    }

    // the previous player's cards as backs on the left
    void drawPrevHand(Graphics graphics) {
        for (int i = 0; i < handCards.size(); i++) {
            drawBack(graphics, 2, 88 + i * 2);
        }
        drawBadge(graphics, 2, 86);
    }

    // the last play face up: the human's above its hand, the others' beside their backs
    void drawPlayedCards(Graphics graphics) {
        int count = playedCards.size();
        int x = index == 0 ? (176 - 25 - 8 * (count - 1)) / 2 : index == 1 ? 147 - 25 - 8 * (count - 1) : 29;
        int y = index == 0 ? 128 : 96;
        for (int i = 0; i < count; i++) {
            drawCard(graphics, CardLogic.intAt(playedCards, i), x + i * 8, y, 0);
        }
    }

    // during the deal, the human's cards up to this one at their places in the hand
    void drawDealtCard(Graphics graphics, int index) {
        for (int i = 0; i <= index; i++) {
            drawCard(graphics, CardLogic.intAt(handCards, i), handX(i, handCards.size()), 172, 0);
        }
    }

    private static int handX(int i, int count) {
        int step = count > 1 ? Math.min(14, (176 - 25) / (count - 1)) : 0;
        return (176 - 25 - step * (count - 1)) / 2 + i * step;
    }

    private void drawBadge(Graphics graphics, int x, int y) {
        if (canvas.landlordSeat == index) {
            graphics.drawImage(DizhuCanvas.dizhuImage, x, y, 36);
        }
    }

    /**
     * Draws the face from its 25x32 cell of cardImage as paint draws the hidden cards (column rank
     * - 3, row suit; the jokers from columns 0 and 1), on a white card with a frame of this color.
     */
    private static void drawCard(Graphics graphics, int card, int x, int y, int frame) {
        int rank = card % 100;
        int suit = card / 100;
        graphics.setClip(x, y, 25, 32);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(x, y, 25, 32);
        graphics.setColor(frame);
        graphics.drawRect(x, y, 24, 31);
        if (rank == 16 || rank == 17) {
            rank -= 13;
        }
        graphics.drawImage(DizhuCanvas.cardImage, x - (rank - 3) * 25, y - (suit << 5), 20);
        graphics.setClip(0, 0, 176, 208);
    }

    private static void drawBack(Graphics graphics, int x, int y) {
        graphics.setColor(0x3060A0);
        graphics.fillRect(x, y, 25, 32);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(x, y, 24, 31);
        graphics.drawImage(DizhuCanvas.cardBackImage, x, y, 20);
    }
}
