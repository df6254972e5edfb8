/*
 * Runs a three-seat landlord card game on a fixed 176x208 area, as one Canvas driven by its own
 * thread, together with its menus, story crawl, shop, hero list and character unlocks. run()
 * repeats update(), repaint() and serviceRepaints() about every 70 ms. update() switches on state
 * for each screen and, inside state 3, on phase for the round: deal, bidding, turns and result.
 * paint() draws the same state and also makes some transitions itself, such as toggling sound,
 * pausing and adding the round score. Key presses go through mapKey and keyPressed into slots of
 * the shared static keyState array, and a slot stays set until clearKeys runs, so a branch that
 * returns without clearing sees the same press on the next frame. Card rules come from CardLogic,
 * Seat and Hand through the static seats array, and progress is kept in the record stores
 * "levelddz", "ddza", "dizhu3" and saveName.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;


public final class DizhuCanvas extends Canvas implements Runnable {

    /**
     * Filled with nine numbered images when the sound question in state 98 is answered, and set to
     * null again when the splash in state 200 is left.
     */
    private Image[] logos;
    /**
     * Sub-state of the splash screen, state 200. The constructor sets it to 1, which is the only
     * value paint draws a cover and prompt for; any other value only draws the outer frame.
     */
    private static int splashState;
    /**
     * Frames spent on the splash. The "press any key" prompt and key check start after 5 frames,
     * and the prompt blinks, shown while splashTicks % 10 is 5 to 9.
     */
    private int splashTicks;
    /**
     * Passed to platformRequest by run() when slot 15 confirms the leave prompts in states 150 or
     * 154.
     */
    private String promoUrl = "http://games.example/gamecms/go/jpgd";
    /**
     * Passed to platformRequest by run() when slot 15 confirms on the exit screen, state 152.
     */
    private String exitUrl = "http://games.example/gamecms/go/jpgd";
    /**
     * Split on '\n' into lines of at most 156 pixels on every frame of state 107 and drawn with
     * drawTextBlock.
     */
    private String publisherInfo = "发行商：示例科技有限公司\n客服邮箱: kf@publisher.example\n客服电话：010-00000000";
    /**
     * Vertical offset added by drawTextBlock and drawCenteredText. States 100 and 107 move it by
     * one small-font height per press and never above 0. It is reset to 0 when those screens open.
     */
    private int scrollY = 0;
    /**
     * Drawn at the bottom-left of the table in every frame of state 3.
     */
    private Image shopImage;
    /**
     * Four bomb animation frames, loaded in step 5 of the game loading stage and shown by paint
     * while showBomb is set.
     */
    private Image[] bombImages;
    /**
     * Set when a following hand of type 5 or higher is played by the player or an AI seat. paint
     * then plays the four bomb frames and clears it.
     */
    private boolean showBomb;
    /**
     * Set by paint's result phase when the story score unlocks a new character. Update's phase 11
     * consumes it to show the unlock screen (state 56) before the next round.
     */
    private boolean levelUp;
    /**
     * Highest character index that can be picked in story mode, 0 to 5. It is stored as the single
     * byte of record 1 in "levelddz", and state 52 refuses indexes above it.
     */
    private byte unlockedLevel;
    /**
     * Points per unlock step. After each story round paint compares score with levelStep *
     * (unlockedLevel + 1).
     */
    private int levelStep = 20;
    /**
     * 1 after the first entry of the mode select (state 50) and 2 after the second. Only mode 2
     * shows the score panel, saves score after a round and unlocks characters.
     */
    private int gameMode;
    /**
     * Character index 0 to 5 of seat 0, the player. It selects the portrait, table background,
     * name and the nine-line block of dialogLines used for that seat.
     */
    private int selectedPlayer;
    /**
     * Character of seat 1. The character select loops keep it different from selectedPlayer and
     * from opponent2.
     */
    private int opponent1;
    /**
     * Character of seat 2, also drawn from the six characters and kept different from the other
     * two.
     */
    private int opponent2;
    /**
     * Shared counter. In states 50 to 52 it is the x of the scrolling text. In state 3 it counts
     * the frames of the bomb animation, and newRound resets it to 0.
     */
    private int scrollX;
    /**
     * Head images by character index. Stage 2 loads all six, while the game loading step loads
     * only the three characters in play.
     */
    private Image[] headImages;
    /**
     * One line per character index, scrolled across the character select screens. State 52 shows a
     * locked notice instead for indexes above unlockedLevel.
     */
    private String[] roleIntros = {
            "刘备：弘毅宽厚，知人待士，盖有高祖之风，英雄之器焉。",
            "董卓：临危受命 稳固江东，龙图霸业 纵横捭阖。",
            "曹操：宁教我负天下人，不教天下人负我，一代枭雄！",
            "夏侯渊：神机妙算！治国治军良才，状夏侯渊之智而近于妖。",
            "关羽：文武筹略，万人之英，性度恢廓，雅量高致，雄姿英发，千古风流人物是也。",
            "曹仁：中郎大刀猛将，奋强突固，无坚不陷！"
    };

    /**
     * Split on '\n' at screenWidth - 5 pixels when the first main menu entry is chosen, then
     * scrolled upward by state 111.
     */
    private String storyText = "      滚滚长江东逝水，浪花淘尽英雄。是非成败转头空，青山依旧在，几度夕阳红。白发渔樵江渚上，惯看秋月春风。一壶浊酒喜相逢，古今多少事，都付笑谈中。\n      东汉末年，帝纲堕坠，阉宦专权，群雄割据，纷战不休。建安五年冬（公元二零零年），曹操以少胜多，官渡之战大破诸侯中最强大的袁绍军，一举奠定称霸北方的基础。讨虏将军董卓据守江东，已历三世，国险民附，贤能为用。左将军刘备于建安六年兵败汝南之后，投奔刘表，屯兵新野，其间，三顾诸葛孔明于茅庐之中，终于得其相助，后屯兵樊城。\n      三国历史上最为著名的赤壁之战，曹操因一时之骄而致惨败，北归之后无力再次大举南征。刘备、董卓则趁机积蓄实力、各自扩张。此消彼长，于是以赤壁之战的结束为起点，拉开了魏、蜀、吴三分天下的帷幕。";
    // nine lines per character, indexed by character * 9 + line
    private String[] dialogLines = {
            "共同开创仁德之世吧！",
            "备乃中山靖王之后！3分！",
            "勿善小而不为，勿恶小而为之，2分！",
            "食之无味，弃之可惜！1分！",
            "汝等欲陷我于不义乎？",
            "陷孤于不义，皆卿等也...",
            "何不弃备而投明主...",
            "每与操相反，事乃可成！",
            "兄弟如手足，牌局如衣服...",
            "斩将搴旗，威振疆场！",
            "此乃天以公瑾授我也！3分！",
            "愿抑贲、育之勇，怀王霸之计！2分！",
            "今当涂掌事，不可不学！1分",
            "人之无情，乃至于此...",
            "匹夫之勇耳...",
            "不可当也，慎之...",
            " 生子当如孙仲谋！",
            "事急而不断，祸至无日矣...",
            "宁教我负天下人，休教天下人负我！",
            " 治世之能臣，乱世之奸雄！3分！",
            "吾好梦中杀人！2分！",
            "正合吾意！1分！",
            "吾命休矣...",
            "孤亦不能自保，况他人乎。",
            "不纳忠言，是耳浊也...",
            "天下英雄，惟使君与操耳！",
            "孤的霸业啊......",
            "凤翱翔于千仞兮，非梧不栖！",
            "山人自有妙计！3分！",
            "鞠躬尽瘁，死而后已！2分！",
            "关羽小儿！1分！",
            "多谋而少决，好兵而无权...",
            "万事具备,只欠东风...",
            "多谋而少决，好兵而无权...",
            "敌军计策,吾人早已识破!",
            "再不能临阵讨贼矣...",
            "言必行，计必从，祸福共之。",
            "燕雀安知鸿鹄之志！3分！",
            "大丈夫生与乱世,当佩三尺之剑！2分！",
            "诸葛村夫！1分！",
            "赔了夫人又折兵...",
            "君要臣死，臣不得不死...",
            "既生瑜，何生亮...",
            "丈夫处世兮立功名，立功名兮慰平生！",
            "樯橹灰飞烟灭...",
            "大丈夫马革裹尸而返亦不虚此生！",
            "雁门曹仁在此！留下汝头！3分！",
            "上思报效国家，下思建立功名！2分！",
            "虽有埋伏，有何惧哉！1分！",
            "轻而无备乃匹夫之勇耳...",
            "不识其主而事之，是无智也...",
            "能忍辱负重故也...",
            "为将之道勿以胜为喜，勿以败为忧！",
            "今所志未遂，奈何死乎..."
    };

    /**
     * Marquee text of state 50 while menuIndex is 0. storyModeText below is shown while it is 1.
     */
    private String freeModeText = "自由模式：可以任意选择角色，与群雄进行厮杀。";
    private String storyModeText = "剧情模式：以刘备为角色，击败曹操董卓等人，开拓国家霸业。";
    /**
     * Corner image for drawFrame, drawn once on each corner in four orientations.
     */
    private Image cornerImage;
    /**
     * Alphabet for hero names. heroNames stores indexes 0 to 25 into it, and letterIndex wraps
     * over the same range.
     */
    private char[] letters = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
            'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
    /**
     * Five hero-list scores, highest first. They are loaded from "ddza" and kept in order by the
     * insertion in paint state 153.
     */
    private int[] heroScores = {0, 0, 0, 0, 0};
    /**
     * Letter under the cursor during name entry; it goes back to 0, 'A', after each confirmed
     * letter.
     */
    private int letterIndex;
    /**
     * True while state 101 collects a name for row entryRow. The back key only works again once
     * the third letter is set.
     */
    private boolean enteringName;
    /**
     * Hero row, 0 to 4, whose name is being entered. It is set to the rank where the new score
     * went in.
     */
    private int entryRow;
    /**
     * Frame counter of drawHeroList. The letter being chosen is drawn only when it is a multiple
     * of 4, so it shows one frame in four.
     */
    private int blinkTicks;
    /**
     * Name entry progress. Confirm presses in state 101 set these three in order, one per letter
     * column, and the game loading step resets them.
     */
    private boolean firstLetterSet;
    private boolean secondLetterSet;
    private boolean thirdLetterSet;
    /**
     * Letter indexes as [column][row]: three letters for each of the five hero rows. They are read
     * from "ddza" column by column.
     */
    private int[][] heroNames = new int[3][5];
    /**
     * Open only during loadHeroes.
     */
    private RecordStore heroStore;
    /**
     * Record id treated as the hero record. It is the newest id, getNextRecordID() - 1, or the id
     * of the placeholder added to an empty store.
     */
    private static int heroRecordId = 0;
    private Image[] splashImages = null;
    private Image coverImage = null;
    /**
     * Label images of whichever menu is on screen. The main menu has seven, the mode select two,
     * the pause menu four and the list built on leaving the shop five, and update wraps menuIndex
     * by the current length.
     */
    private Image[] menuItems = null;
    /**
     * Three sword frames stacked vertically. It is always drawn clipped to one third of its
     * height.
     */
    private Image swordImage = null;
    /**
     * Three cursor frames side by side. It is always drawn clipped to one third of its width, or
     * to a 20-pixel cell in the item menu.
     */
    private Image cursorImage = null;
    private Image menuBack;
    private Image bidBarImage = null;
    private Image bidHighlight = null;
    private Image[] playerImages = null;
    /**
     * Loaded in step 2 of the game loading stage. Like cardImage and cardBackImage it is public
     * static, so it can be reached without the canvas instance.
     */
    public static Image mkImage = null;
    private Image toolbarImage = null;
    static Image dizhuImage = null;
    /**
     * Card sheet of 25x32 cells: the column is the rank minus 3 and the row is the suit (see the
     * landlord reveal in paint).
     */
    public static Image cardImage = null;
    public static Image cardBackImage = null;
    /**
     * Top-left of the player portrait, set in the last game loading step from the portrait size.
     * drawBidBar places the bid bar just under the portrait.
     */
    private static int tableX;
    private static int tableY;
    /**
     * Frames of the logo phase, state 1. That phase ends when the count reaches introLimit * 3.
     */
    private static int introTicks = 0;
    /**
     * Input slots written by keyPressed. 0 is up or 2, 1 down or 8, 2 left or 4, 3 right or 6, and
     * 4 select or 5. 15 and 16 take the soft key codes -6 and -7, and the other keypad keys use 5
     * to 9, 17 and 18. A slot holds 1 from the press until clearKeys runs.
     */
    static byte[] keyState = new byte[19];
    private static byte[] keyPrevious = new byte[19];
    /**
     * Cursor of the main menu (0 to 6), the mode select (0 to 1) and the character selects (0 to
     * 5). Each screen wraps it at its own size.
     */
    private int menuIndex = 0;
    /**
     * Frames each dealt card stays on screen; dealing 17 cards takes 34 frames.
     */
    private int framesPerCard = 2;
    /**
     * Frames elapsed in the deal. Card dealIndex / framesPerCard is the one on show.
     */
    private int dealIndex = 0;
    /**
     * Frames an AI seat waits in phase 0. It acts once waitTicks exceeds waitLimit, which is the
     * fourth update after waitTicks was reset to 0.
     */
    private int waitTicks = 0;
    private int waitLimit = 3;
    /**
     * Frame counter of the pass and display phases. Phase 10 lasts until it passes animLimit,
     * which takes 14 updates.
     */
    private int animTicks = 0;
    private int animLimit = 13;
    /**
     * Length in frames of the timed phases 9 and 12 and of the flashTicks cycle in phases 3, 4 and
     * 10.
     */
    private int flashLimit = 32;
    private int flashTicks = 0;
    /**
     * Seat to act: 0 is the player and 1 and 2 are the AI seats. It stays -1 from newRound until
     * bidding picks the landlord.
     */
    private static int currentSeat = -1;
    /**
     * Seat that played lastHand. When the turn returns to it, both other seats passed, and it
     * leads freely.
     */
    int lastSeat = -1;
    /**
     * Bid bar cursor. 0 to 3 are the choices 3, 2, 1 and pass, and 4 is the item entry.
     */
    private int cursorIndex = 0;
    public static DizhuCanvas instance;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Three seats built by the constructor. Index 0 is the player, 1 plays after the player and 2
     * plays after seat 1.
     */
    public static Seat[] seats;
    private int savedPhase = 0;
    /**
     * -1 until a seat empties its hand. Only the first seat to do so is recorded.
     */
    private int winnerSeat = -1;
    /**
     * Set by computeScores: 1 when the player's side won the round and 0 when it lost. paint picks
     * the player's reaction line by it.
     */
    private int resultIndex = 0;
    /**
     * Seat that won the bidding, or -1 before that. It receives hiddenCards and the first lead.
     */
    public int landlordSeat = -1;
    /**
     * Three cards set aside and added to the landlord's hand when bidding ends. A value v stands
     * for rank v % 100 and suit row v / 100.
     */
    public static int[] hiddenCards = new int[3];
    /**
     * Hand to beat. Hand(0, 0, 0) stands for nothing to beat, and it is put back whenever the
     * player leads.
     */
    private Hand lastHand = new Hand(0, 0, 0);
    /**
     * Winning bid, 1 to 3, and the base of every score in computeScores.
     */
    private int bidLevel = 0;
    /**
     * Starts at 1 each round and doubles for every played hand of type 5 or higher, so two such
     * hands give 4.
     */
    private int multiplier = 1;
    /**
     * Holds the "dizhu3" store while it is open and the scores, names and items arrays read from
     * it.
     */
    private RankStore rankStore;
    private Image[] extraImages = null;
    private Image[] itemIcons = null;
    private Image spareImage = null;
    public static Image giveUpImage = null;
    private Image[] spareImages = null;
    private Image background = null;
    /**
     * Canvas copies of the ten rank rows that loadRanks reads from rankStore.
     */
    private int[] rankScores = new int[10];
    /**
     * Index 0 to 2 counts cards owned for the item menu, and 3 to 5 the rounds left for
     * multi-round items. Index 6 is the chosen theme, 1 to 3, or 0 for none. The counts go back to
     * "dizhu3" only when state 153 returns to the main menu without a new hero entry.
     */
    private int[] itemCounts = new int[10];
    private String[] rankNames = new String[10];
    /**
     * Row of the shop cursor. It moves with shopIndex and is clamped to 0..8 like it, so the two
     * stay equal.
     */
    private byte shopCursor = 0;
    /**
     * For items 3 to 5: confirm presses on that shop entry. Phase 13 resets an entry to 0 once its
     * rounds are used up.
     */
    private byte[] itemUsed = new byte[6];
    private byte shopIndex = 0;
    private byte shopTopY = 80;
    private byte shopRowHeight = 20;
    /**
     * Name and price of the entry last priced in the shop. Both keep their old values when the
     * chosen entry is not for sale.
     */
    private static String shopTitle = null;
    private byte price = 0;
    /**
     * Shop entries. 0 to 2 are cards for the item menu, 3 to 5 are multi-round items and 6 to 8
     * are themes. itemDescriptions below runs parallel to it.
     */
    private static String[] itemNames = {
            "菩提禅杖", "黄龙铜铃", "真鬼王斧", "凤羽铜链", "大破天枪", "奔雷旋风斩", "主题", "主题", "主题"
    };

    private static String[] itemDescriptions = {
            "1局得分为10倍.价格10分",
            "50%1局得分为50倍.价格15分",
            "30%1局得分为100倍.价格20分",
            "10局得分为3倍,和大破天戟无叠加效果.价格25分",
            "20局得分为2倍,和黄龙钩镰刀无叠加效果.价格30分",
            "黄龙钩镰刀或大破天戟的效果翻倍。价格35分",
            "仙女1主题。价格20分",
            "仙女2主题。价格20分",
            "仙女3主题。价格20分"
    };

    private int subMenuIndex = 0;
    private byte useAnimation = 0;
    private int itemIndex = 0;
    /**
     * Card chosen in the item menu this round, or -1 for none. A later choice replaces an earlier
     * one, and computeScores applies it. newRound clears it.
     */
    private byte activeItem = -1;
    /**
     * Names of item indexes 0 to 2, the cards that can be used while bidding; itemHelp below holds
     * their help lines.
     */
    private static String[] itemNamesShort = {
            "菩提禅杖", "黄龙铜铃", "真鬼王斧"
    };

    private static String[] itemHelp = {
            "菩提禅杖：1局得分为10倍.提示: 重复使用,当前卡片效果会覆盖前张卡片效果.",
            "黄龙铜铃：50%1局得分为50倍.  提示:重复使用,当前卡片效果会覆盖前张卡片效果.",
            "真鬼王斧：30%1局得分为100倍. 提示:重复使用,当前卡片效果会覆盖前张卡片效果."
    };
    /**
     * Used by computeScores for the chance-based item effects.
     */
    private Random random = new Random();
    private static int soundChoice;
    private Image digitImage = null;
    private Image minusImage = null;
    private Image scorePanel = null;
    private Image frameImage = null;
    /**
     * Menu or story music. It is replaced with a new MusicPlayer when the screen changes and only
     * played while soundOn.
     */
    private MusicPlayer music;
    /**
     * Name of the record store that holds the story score as one int in record 1.
     */
    private String saveName = "11";
    /**
     * Loop flag of run(). Only the exit prompts handled in run() clear it.
     */
    private boolean running = true;
    /**
     * Frames painted so far. frameCount % 9 / 3 gives 0, 0, 0, 1, 1, 1, 2, 2, 2, so each cell of a
     * three-frame sprite stays for three frames.
     */
    private int frameCount;
    private boolean keyLatch = false;
    /**
     * Besides slots 4 and 6, another way to ask phase 1 to play the current selection. It is
     * cleared as soon as the play is tried.
     */
    boolean playRequested = false;
    /**
     * State that help (104) and the sound screen (10) return to: 2 when opened from the main menu
     * and 7 when opened from the pause menu.
     */
    private int returnState;
    /**
     * Wrapped lines shared by the help screen, the story crawl, drawSpeech and drawItemMenu. The
     * last two overwrite it on every draw.
     */
    private String[] textLines;
    /**
     * Top of the first help or story line. Help keeps it between 26 and a computed bottom. The
     * story starts it at 188 and moves it up 2 per frame.
     */
    private int textY = 26;
    /**
     * Line spacing of speech, shop and item text: one small-font height plus a pixel.
     */
    private int lineHeight = largeFont.getHeight() + 1;
    /**
     * Line count of the latest splitLines call. Update states 100 and 107 read it as their scroll
     * limit, so it reflects whichever text was split last.
     */
    private static int lineCount;
    /**
     * Logo timing unit; state 1 ends after three of these, 60 frames.
     */
    private int introLimit = 20;
    private int reserved = 0;
    /**
     * Step of the current wipe, 0 to 14. It is shared by both wipe passes and reset to 0 when a
     * pass ends.
     */
    private int wipeColumn = 0;
    private int wipeIndex;
    /**
     * Story crawl progress: 0 while the first wipe runs and 1 while the text scrolls. 2 means the
     * text has ended or been skipped, which plays the second wipe and moves on to state 50.
     */
    private int skipState;
    private Image bgImage = null;
    private Image soundOffImage = null;
    /**
     * Whether music plays. The sound screen toggles it, and every play() call checks it first.
     */
    public static boolean soundOn = false;
    private Image exitImage;
    private int textTimer;
    private int keyCode;
    /**
     * Running total. In story mode it is loaded from saveName and saved after each round, and shop
     * prices are paid from it.
     */
    private int score;
    /**
     * Guards the score update on the result screen. Update sets it to 0 on entering phase 11, and
     * paint adds the round score once and sets it to 1.
     */
    private int scoreAdded;
    private long frameStart;
    private long frameTime;
    /**
     * Target frame time in milliseconds; 70 ms gives about 14 frames per second.
     */
    private long frameDelay = 70L;
    private static Thread gameThread = null;
    /**
     * Current screen: 0 startup load, 1 logos, 2 main menu, 3 game, 5 help stub, 7 pause menu, 10
     * sound, 50 mode select, 51 and 52 character selects, 53 game load, 54 pause, 56 unlock. Also
     * 98 sound question, 100 and 107 scrolling text, 101 hero list, 103 shop, 104 help, 108 and
     * 109 purchase, 111 story, 150 to 154 exit prompts, 200 splash, and -77 not enough score.
     */
    private int state = 0;
    /**
     * Round sub-state inside state 3: 0 AI turn, 1 player turn, 2 dealing, 3 and 4 showing seats 1
     * and 2, 8 and 9 intro lines, 10 player pass, 11 result, 12 landlord reveal, 13 round over, 16
     * bidding, 17 item menu.
     */
    public int phase = 2;
    /**
     * Both fonts are the small system font; largeFont's height also sets lineHeight.
     */
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Loading bar geometry: 145 by 7 pixels at y 150. loadStep runs to 20 on screen, so the bar is
     * filled loadStep / 20 of the way.
     */
    private int barWidth = 145;
    private int barHeight = 7;
    private int barY = 150;
    private int loadStep = 1;
    /**
     * State in force when the pause screen (54) took over; slot 16 on that screen restores it.
     */
    private int pausedState;

    /**
     * Draws the lines centred at x 88 from y 5, shifted by scrollY and one small-font height
     * apart. The clip stops smallFont.getHeight() + 5 pixels above the bottom so scrolled text
     * never covers the soft key labels, and the full clip is restored afterwards.
     */
    private void drawTextBlock(Graphics graphics, int width, int height, String[] lines) {
        graphics.setClip(0, 0, 176, 208 - smallFont.getHeight() - 5);
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], 88, 5 + scrollY + i * smallFont.getHeight(), 17);
        }
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Same as drawTextBlock, but the first line starts at y 84, so a two or three line prompt
     * lands near the middle of the 208-pixel screen.
     */
    private void drawCenteredText(Graphics graphics, int width, int height, String[] lines) {
        graphics.setClip(0, 0, 176, 208 - smallFont.getHeight() - 5);
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], 88, 84 + scrollY + i * smallFont.getHeight(), 17);
        }
        graphics.setClip(0, 0, 176, 208);
    }

    // draws a number using a strip of ten digit glyphs
    private static void drawNumber(Graphics graphics, String digits, Image image, int x, int y) {
        int height = image.getHeight();
        // The strip holds the glyphs 0 to 9 in order, each a tenth of the image width.
        int digitWidth = image.getWidth() / 10;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(i) - 48;
            // Each glyph gets its own clip cell, and the strip is shifted left by digit cells so
            // the wanted glyph falls inside it. With 10-pixel glyphs and "37", the '3' is drawn
            // from x - 30 clipped to x..x+10, and the '7' from x - 60 clipped to x+10..x+20.
            graphics.setClip(x + i * digitWidth, 6, digitWidth, height);
            graphics.drawImage(image, x + (i - digit) * digitWidth, 6, 0);
        }
        // Restores the full-screen clip that the callers' later drawing expects.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Builds the seats and reads every saved store before any frame runs. It then starts the menu
     * music if sound is on and parks on the splash (state 200, splashState 1).
     */
    public DizhuCanvas() {
        String[] seatLabels = {"玩 家", "下 家", "上家"};
        String[] rankLabels = {"NO.1", "NO.2", "NO.3"};
        String[] contactLines = {"发行商：", "样本网络科",
                "技有限公司", "客服电话：", "010-00000001",
                "客服邮箱：", "contact@mail.example", "", "", "", ""};
        // These four images are created directly, so a missing one stays null instead of becoming
        // the 2x2 blank that loadImage returns.
        try {
            frameImage = Image.createImage("/176.png");
            scorePanel = Image.createImage("/1.png");
            digitImage = Image.createImage("/0.png");
            minusImage = Image.createImage("/2.png");
        } catch (Exception e) {
        }
        // Each Seat gets this canvas and its index. The static instance is set right after.
        seats = new Seat[3];
        for (int i = 0; i < 3; i++) {
            seats[i] = new Seat(this, i);
        }
        instance = this;
        setFullScreenMode(true);
        // The unlocked level is the first byte of record 1. If "levelddz" does not exist yet,
        // openRecordStore with false throws, and the level starts at 0.
        try {
            RecordStore store = RecordStore.openRecordStore("levelddz", false);
            unlockedLevel = store.getRecord(1)[0];
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            unlockedLevel = 0;
        }
        loadHeroes();
        shopImage = loadImage("/shangdian.png");
        rankStore = new RankStore();
        loadRanks();
        // The logical screen is fixed at 176x208. paint offsets it by (72, 16) inside the 320x240
        // frame.
        screenWidth = 176;
        screenHeight = 208;
        coverImage = loadImage("/cover.png");
        // Main menu labels: entry 0 uses tx0, entry 1 tx11 and entries 2 to 6 tx1 to tx5.
        // backToMenu and startup step 2 build the same list.
        menuItems = new Image[7];
        for (int i = 0; i < menuItems.length; i++) {
            if (menuItems[i] == null) {
                if (i == 0) {
                    menuItems[i] = loadImage("/tx" + i + ".png");
                } else if (i == 1) {
                    menuItems[i] = loadImage("/tx11.png");
                } else {
                    menuItems[i] = loadImage("/tx" + (i - 1) + ".png");
                }
            }
        }
        swordImage = loadImage("/sword.png");
        menuBack = loadImage("/menuback.png");
        cursorImage = loadImage("/cursor.png");
        loadImage("/option.png");
        music = new MusicPlayer("/1.mid");
        if (soundOn) {
            music.play();
        }
        // The splash waits for a key, then starts the startup loading steps in state 0.
        state = 200;
        splashState = 1;
    }

    /**
     * Writes the score to record 1 of saveName. A store without exactly one record gets a record
     * added, which is record 1 for a new store; otherwise record 1 is overwritten. Any failure
     * closes the store and is dropped, so the score may simply not be written.
     */
    private void saveScore() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(saveName, true);
            if (store.getNumRecords() != 1) {
                byte[] data = encodeScore();
                store.addRecord(data, 0, data.length);
            } else {
                byte[] data = encodeScore();
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Produces the four big-endian bytes of score, the format that update state 50 reads back with
     * readInt.
     */
    private byte[] encodeScore() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(score);
        return bytes.toByteArray();
    }

    /**
     * Each record holds an int score, a UTF name and an int item count, and record i + 1 fills
     * index i, so ids must run from 1 without gaps. A failure is printed and closes the store,
     * and the arrays keep what they held.
     */
    private void loadRanks() {
        try {
            // Opened with create set to true, so a missing store is created empty and the loop
            // reads nothing.
            rankStore.store = RecordStore.openRecordStore("dizhu3", true);
            int numRecords = rankStore.store.getNumRecords();
            for (int i = 0; i < numRecords; i++) {
                byte[] record = rankStore.store.getRecord(i + 1);
                ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(bytes);
                rankStore.scores[i] = in.readInt();
                rankStore.names[i] = in.readUTF();
                rankStore.items[i] = in.readInt();
                bytes.close();
                in.close();
            }
            rankStore.store.closeRecordStore();
            rankStore.store = null;
            System.gc();
        } catch (Exception e) {
            System.out.println(e.toString());
            System.out.println("uplist");
            try {
                if (rankStore.store != null) {
                    rankStore.store.closeRecordStore();
                    rankStore.store = null;
                }
            } catch (Exception ignored) {
            }
        }
        // Runs after success and after failure alike, copying ten entries of each RankStore array
        // into the canvas copies.
        for (int i = 0; i < rankScores.length; i++) {
            rankScores[i] = rankStore.scores[i];
            rankNames[i] = rankStore.names[i];
            itemCounts[i] = rankStore.items[i];
        }
    }

    /**
     * Loads the hero list from "ddza", or creates the store with a 4-byte placeholder record. A
     * full record is 80 bytes: five int scores, then fifteen int letter indexes. Reading the
     * 4-byte placeholder sets heroScores[0] to 0 and then runs out of data; the exception only
     * closes the store, so the other entries keep their defaults.
     */
    private void loadHeroes() {
        byte[] empty = new byte[4];
        for (int i = 0; i < 4; i++) {
            empty[i] = 0;
        }
        try {
            heroStore = RecordStore.openRecordStore("ddza", true);
            // Takes the newest record id as the hero record: a store whose next id is 2 gives id
            // 1.
            if ((heroRecordId = heroStore.getNextRecordID()) > 0) {
                heroRecordId--;
            }
            // addRecord returns the new id, so heroRecordId ends up pointing at the placeholder.
            if (heroStore.getNumRecords() == 0) {
                heroRecordId = heroStore.addRecord(empty, 0, empty.length);
            } else {
                byte[] record = heroStore.getRecord(heroRecordId);
                ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(bytes);
                for (int i = 0; i < 5; i++) {
                    heroScores[i] = in.readInt();
                }
                // Names are read column by column: all five first letters, then all second
                // letters, then all third letters.
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 5; j++) {
                        heroNames[i][j] = in.readInt();
                    }
                }
                in.close();
                bytes.close();
            }
            heroStore.closeRecordStore();
        } catch (Exception e) {
            try {
                heroStore.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Game loop of gameThread. It runs until running is false and then asks SK_MIDlet to quit.
     */
    public final void run() {
        while (running) {
            // States 150, 151, 152 and 154 take their keys here rather than in update. Slot 15
            // answers the label paint draws at the bottom-left and slot 16 the one at the
            // bottom-right.
            if (state == 152) {
                if (keyState[16] >= 1) {
                    running = false;
                }
                if (keyState[15] >= 1) {
                    running = false;
                    // A failed platformRequest is ignored. running is already false, so the loop
                    // ends after this frame either way.
                    try {
                        SK_MIDlet.instance.platformRequest(exitUrl);
                    } catch (Exception e) {
                    }
                }
            }
            if (state == 151) {
                if (keyState[16] >= 1) {
                    exitImage = null;
                    state = 2;
                    keyLatch = false;
                    clearKeys();
                }
                if (keyState[15] >= 1) {
                    state = 152;
                    scrollY = 0;
                }
                // Clearing on every frame drops any other key pressed while this prompt is up.
                clearKeys();
            }
            if (state == 150) {
                if (keyState[16] >= 1) {
                    exitImage = null;
                    if (coverImage == null) {
                        coverImage = loadImage("/cover.png");
                    }
                    state = 2;
                    keyLatch = false;
                    clearKeys();
                }
                if (keyState[15] >= 1) {
                    running = false;
                    try {
                        SK_MIDlet.instance.platformRequest(promoUrl);
                    } catch (Exception e) {
                    }
                }
            }
            if (state == 154) {
                if (keyState[16] >= 1) {
                    running = false;
                }
                if (keyState[15] >= 1) {
                    try {
                        SK_MIDlet.instance.platformRequest(promoUrl);
                    } catch (Exception e) {
                    }
                    running = false;
                }
            }
            // update and paint only run while the canvas is shown, but the loop keeps its timing,
            // so a hidden canvas idles at about one pass per 70 ms.
            frameStart = System.currentTimeMillis();
            if (isShown()) {
                update();
                // serviceRepaints waits until paint has run, so the state changes that paint makes
                // are in place before the next update.
                repaint();
                serviceRepaints();
                frameCount++;
            }
            try {
                frameTime = System.currentTimeMillis() - frameStart;
                // Sleeps for the rest of frameDelay: a frame that took 25 ms sleeps 45 ms. A frame
                // of 70 ms or more, or a negative time after a clock change, does not sleep at
                // all.
                if (frameTime >= 0L && frameTime < frameDelay) {
                    Thread.sleep(frameDelay - frameTime);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached only after one of the exit prompts above turns running off.
        SK_MIDlet.quitApp();
    }

    // splits text into lines at the separator or where the line would exceed maxWidth
    private static String[] splitLines(String text, int maxWidth, Font font, char separator) {
        // lineCount is static and reset here, so it always describes the text split last.
        lineCount = 0;
        Vector lines = new Vector();
        int start = 0;
        int length = text.length();
        while (start < length) {
            lineCount++;
            // A separator at the start of a line gives an empty line, so "a\n\nb" yields "a", ""
            // and "b".
            if (text.charAt(start) == separator) {
                lines.addElement("");
                start++;
                continue;
            }
            boolean broken = false;
            // Grows the line one character at a time. The line ends before a separator, which is
            // then skipped, or before the character that would push the width past maxWidth. Every
            // line holds at least one character, so the loop always advances.
            for (int count = 1; start + count < length; count++) {
                if (text.charAt(start + count) == separator) {
                    lines.addElement(text.substring(start, start + count));
                    start += count + 1;
                    broken = true;
                    break;
                }
                if (font.charsWidth(text.toCharArray(), start, count + 1) > maxWidth) {
                    lines.addElement(text.substring(start, start + count));
                    start += count;
                    broken = true;
                    break;
                }
            }
            // No break was found before the end of the text, so the rest becomes the last line. A
            // trailing separator therefore adds no empty line.
            if (!broken) {
                lines.addElement(text.substring(start));
                break;
            }
        }
        int size = lines.size();
        String[] result = new String[size];
        for (int i = 0; i < size; i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    /**
     * Advances the current screen by one frame. Branches that end with break reach the clearKeys
     * after the switch. Branches that return leave keyState alone, so a held key acts again next
     * frame unless that branch cleared it.
     */
    private synchronized void update() {
        switch (state) {
            // Not-enough-score screen: slot 16 goes back to the shop.
            case -77:
                if (keyState[16] >= 1) {
                    state = 103;
                    keyLatch = false;
                    break;
                }
                return;
            case 0:
                loadResources(0);
                return;
            // Logo phase: after 60 frames (introLimit * 3) the logos are dropped and the sound
            // question is asked.
            case 1:
                if (++introTicks == introLimit * 3) {
                    splashImages = null;
                    state = 98;
                }
                return;
            // Main menu. Up and down skip index 2, so the cursor steps between 1 and 3 directly
            // and wraps between 0 and 6. Select or slot 15 opens the entry.
            case 2:
                if (keyState[2] >= 1) {
                    menuIndex--;
                    if (menuIndex == 2) {
                        menuIndex = 1;
                    }
                    clearKeys();
                } else if (keyState[3] >= 1) {
                    menuIndex++;
                    if (menuIndex == 2) {
                        menuIndex = 3;
                    }
                    clearKeys();
                }
                // Wrapping runs after the skip, so up from 0 gives -1 and then 6.
                menuIndex = menuIndex < 0 ? menuItems.length - 1 : menuIndex;
                menuIndex = menuIndex > menuItems.length - 1 ? 0 : menuIndex;
                if (keyState[4] >= 1 || keyState[15] >= 1) {
                    keyLatch = false;
                    // Entries: 0 story, 1 leave-and-visit prompt, 2 hero list, 3 sound, 4 help, 5
                    // publisher text, 6 exit prompt.
                    switch (menuIndex) {
                        case 0:
                            music.close();
                            music = new MusicPlayer("/2.mid");
                            if (soundOn) {
                                music.play();
                            }
                            // The story starts at y 188, below most of the screen, and state 111
                            // scrolls it up.
                            textLines = splitLines(storyText, screenWidth - 5, largeFont, '\n');
                            textY = screenHeight - 20;
                            coverImage = null;
                            state = 111;
                            loadResources(1);
                            break;
                        case 1:
                            state = 150;
                            break;
                        case 2:
                            coverImage = null;
                            // The theme bought in the shop, index 6 of the stored items, picks /b1
                            // to /b3 as the background. With no theme it falls back to /b3.
                            if (background == null) {
                                if (rankStore.items[6] != 0) {
                                    background = loadImage("/b" + rankStore.items[6] + ".png");
                                } else {
                                    background = loadImage("/b3.png");
                                }
                            }
                            state = 101;
                            break;
                        case 3:
                            coverImage = null;
                            if (cursorImage == null) {
                                cursorImage = loadImage("/cursor.png");
                            }
                            if (background == null) {
                                if (rankStore.items[6] != 0) {
                                    background = loadImage("/b" + rankStore.items[6] + ".png");
                                } else {
                                    background = loadImage("/b3.png");
                                }
                            }
                            // The sound screen returns to the main menu from here.
                            returnState = 2;
                            state = 10;
                            break;
                        case 4:
                            coverImage = null;
                            if (background == null) {
                                if (rankStore.items[6] != 0) {
                                    background = loadImage("/b" + rankStore.items[6] + ".png");
                                } else {
                                    background = loadImage("/b3.png");
                                }
                            }
                            // Help text is split at '\n' to the screen width less 5, and its first
                            // line starts at y 26.
                            textLines = splitLines("左软键：游戏菜单；右软键：游戏暂停\n[游戏玩法]\n该游戏由三人玩一副牌,地主为一方,其余两家为另一方,双方对战,先出完手中牌的一方胜.每轮都由玩家先叫分,每人只能叫一次,叫牌时可以叫1分,2分3分不叫.\n[按键控制]\n方向键左/右或者4/6键：选择要出的牌\n方向键上/2键：抽出选定的牌\n方向键下/8键：放回选定的牌\n中间键（数字键5）：出牌",
                                    screenWidth - 5, largeFont, '\n');
                            textY = 26;
                            returnState = 2;
                            state = 104;
                            break;
                        case 5:
                            coverImage = null;
                            if (background == null) {
                                if (rankStore.items[6] != 0) {
                                    background = loadImage("/b" + rankStore.items[6] + ".png");
                                } else {
                                    background = loadImage("/b3.png");
                                }
                            }
                            // scrollY is reset so the publisher text starts at its top.
                            scrollY = 0;
                            state = 107;
                            textY = 10;
                            break;
                        case 6:
                            state = 151;
                            break;
                        default:
                            break;
                    }
                    clearKeys();
                }
                return;
            case 3:
                // Slot 15 opens the pause menu except while dealing (2), during the opening line
                // (9) and in the item menu (17). savedPhase keeps the phase so that resuming
                // returns to it.
                if (phase != 17 && phase != 2 && phase != 9 && keyState[15] >= 1) {
                    savedPhase = phase;
                    // The pause menu uses four labels. backToMenu later rebuilds the seven-entry
                    // main menu list.
                    menuItems = new Image[4];
                    menuItems[0] = loadImage("/tx8.png");
                    menuItems[1] = loadImage("/tx3.png");
                    menuItems[2] = loadImage("/tx2.png");
                    menuItems[3] = loadImage("/tx10.png");
                    cursorImage = loadImage("/cursor.png");
                    if (menuBack == null) {
                        menuBack = loadImage("/menuback.png");
                    }
                    state = 7;
                    subMenuIndex = 0;
                    shopCursor = 0;
                    keyLatch = false;
                    clearKeys();
                }
                switch (phase) {
                    // AI turn. Nothing happens until waitTicks passes waitLimit. Then the AI seat
                    // in turn plays or passes, and control moves to the display phase of that
                    // seat: 3 for seat 1 and 4 for seat 2. When seat 0 is in turn, nothing is
                    // played and the player input phase follows.
                    case 0:
                        waitTicks++;
                        if (waitTicks > waitLimit) {
                            if (phase != 11) {
                                if (currentSeat != 0) {
                                    // The turn came back to the seat that played last, so both
                                    // others passed and it may lead any hand.
                                    if (lastSeat == currentSeat) {
                                        Hand hand = CardLogic.leadHand(seats[currentSeat]);
                                        CardLogic.removePlayed(hand, seats[currentSeat]);
                                        System.out.println("think 2");
                                        // Every played hand of type 5 or higher doubles the round
                                        // multiplier.
                                        if (hand.type >= 5) {
                                            multiplier <<= 1;
                                        }
                                        lastHand = hand;
                                        lastSeat = currentSeat;
                                        // Only the first seat to empty its hand becomes winner,
                                        // and the round-over phase 13 follows.
                                        if (seats[currentSeat].handCards.size() == 0) {
                                            System.out.println("over");
                                            if (winnerSeat == -1) {
                                                winnerSeat = currentSeat;
                                                computeScores();
                                                phase = 13;
                                            }
                                        }
                                    } else {
                                        // Otherwise the seat tries to beat lastHand; a null choice
                                        // means it passes.
                                        HandChoice choice = CardLogic.followHand(lastHand, seats[currentSeat], lastSeat);
                                        if (choice != null) {
                                            CardLogic.removePlayed(choice.hand, seats[currentSeat]);
                                            if (choice.hand.type >= 5) {
                                                multiplier <<= 1;
                                                showBomb = true;
                                            }
                                            lastHand = choice.hand;
                                            lastSeat = currentSeat;
                                            if (seats[currentSeat].handCards.size() == 0 && winnerSeat == -1) {
                                                winnerSeat = currentSeat;
                                                computeScores();
                                                phase = 13;
                                            }
                                        } else {
                                            // A pass empties the seat's played cards, which paint
                                            // then shows as that seat's pass line.
                                            seats[currentSeat].playedValues.removeAllElements();
                                            seats[currentSeat].playedCards.removeAllElements();
                                        }
                                    }
                                }
                                if (phase != 13) {
                                    // Seat numbers above 2 wrap back to the player.
                                    if (currentSeat > 2) {
                                        currentSeat = 0;
                                    }
                                    if (currentSeat == 1) {
                                        phase = 3;
                                        textTimer = 30;
                                        return;
                                    }
                                    if (currentSeat == 2) {
                                        phase = 4;
                                        textTimer = 30;
                                        return;
                                    }
                                    if (currentSeat == 0) {
                                        phase = 1;
                                    }
                                }
                            }
                            return;
                        }
                        return;
                    // Player turn. The cursor is 1-based over the hand (1 to size), while selected
                    // holds sorted 0-based hand indexes. Up selects the card under the cursor,
                    // down deselects it, and left and right move the cursor.
                    case 1:
                        if (keyState[0] == 1 || keyState[0] == 3) {
                            if (seats[0].cursor > seats[0].handCards.size()) {
                                return;
                            }
                            boolean alreadySelected = false;
                            for (int i = 0; i < seats[0].selected.size(); i++) {
                                if (CardLogic.intAt(seats[0].selected, i) == seats[0].cursor - 1) {
                                    alreadySelected = true;
                                    break;
                                }
                            }
                            // Inserts before the first larger index so selected stays ascending:
                            // [2, 5] with the cursor at 5, index 4, becomes [2, 4, 5]. A card
                            // already selected is not added twice.
                            if (!alreadySelected) {
                                int pos;
                                for (pos = 0; pos < seats[0].selected.size()
                                        && seats[0].cursor - 1 >= CardLogic.intAt(seats[0].selected, pos); pos++) {
                                }
                                seats[0].selected.insertElementAt(new Integer(seats[0].cursor - 1), pos);
                            }
                            clearKeys();
                        } else if (keyState[1] == 1 || keyState[1] == 3) {
                            for (int i = 0; i < seats[0].selected.size(); i++) {
                                if (seats[0].cursor - 1 == CardLogic.intAt(seats[0].selected, i)) {
                                    seats[0].selected.removeElementAt(i);
                                    break;
                                }
                            }
                            clearKeys();
                        } else if (keyState[2] != 1 && keyState[2] != 3) {
                            if ((keyState[3] == 1 || keyState[3] == 3) && seats[0].handCards.size() > 0) {
                                seats[0].cursor++;
                                clearKeys();
                            }
                        } else if (seats[0].handCards.size() > 0) {
                            seats[0].cursor--;
                            clearKeys();
                        }
                        // Wraps the cursor: below 1 goes to the last card and past the end goes to
                        // the first.
                        if (lastSeat == 0) {
                            seats[0].cursor = seats[0].cursor < 1 ? seats[0].handCards.size() : seats[0].cursor;
                            seats[0].cursor = seats[0].cursor > seats[0].handCards.size() ? 1 : seats[0].cursor;
                        } else {
                            seats[0].cursor = seats[0].cursor < 1 ? seats[0].handCards.size() : seats[0].cursor;
                            seats[0].cursor = seats[0].cursor > seats[0].handCards.size() ? 1 : seats[0].cursor;
                        }
                        // Slots 4 and 6 (select and key 3), or playRequested, play the selection;
                        // otherwise slot 16 passes. paint's own slot 16 pause check skips phase 1,
                        // so here that key means pass.
                        if (keyState[4] != 1 && !playRequested && keyState[6] != 1) {
                            if (keyState[16] == 1) {
                                // A pass is refused while the player leads, that is while lastSeat
                                // is 0.
                                if (lastSeat != 0) {
                                    seats[0].playedValues.removeAllElements();
                                    seats[0].playedCards.removeAllElements();
                                    seats[0].selected.removeAllElements();
                                    seats[0].cursor = seats[0].handCards.size();
                                    phase = 10;
                                }
                                clearKeys();
                            }
                        } else {
                            playRequested = false;
                            if (seats[0].cursor <= seats[0].handCards.size() || seats[0].handCards.size() <= 0) {
                                Vector picked = new Vector();
                                // picked lists the chosen cards from the highest hand index down,
                                // in the order parseHand receives them.
                                for (int i = seats[0].selected.size() - 1; i >= 0; i--) {
                                    int index = CardLogic.intAt(seats[0].selected, i);
                                    picked.addElement(seats[0].handCards.elementAt(index));
                                }
                                if (picked.size() > 0) {
                                    Hand hand = CardLogic.parseHand(picked);
                                    // parseHand returns null for a set that is no legal hand. Such
                                    // a set, like one that does not beat lastHand, only clears the
                                    // selection.
                                    if (hand != null) {
                                        if (lastHand == null) {
                                            lastHand = new Hand(0, 0, 0);
                                        }
                                        // When the player leads, the empty hand is the one to
                                        // beat, so any legal hand is accepted.
                                        if (lastSeat == 0) {
                                            lastHand = new Hand(0, 0, 0);
                                        }
                                        if (CardLogic.beats(lastHand, hand) || lastHand == null) {
                                            if (hand.type >= 5) {
                                                multiplier <<= 1;
                                                showBomb = true;
                                            }
                                            seats[0].playedCards.removeAllElements();
                                            seats[0].playedValues.removeAllElements();
                                            // selected is ascending, and each removal shifts the
                                            // later cards left by one, so the i-th index is
                                            // reduced by i. For [2, 4, 5] the removed hand
                                            // positions are 2, 3 and 3.
                                            for (int i = 0; i < seats[0].selected.size(); i++) {
                                                int index = CardLogic.intAt(seats[0].selected, i) - i;
                                                seats[0].playedCards.addElement(seats[0].handCards.elementAt(index));
                                                seats[0].playedValues.addElement(seats[0].handValues.elementAt(index));
                                                seats[0].handCards.removeElementAt(index);
                                                seats[0].handValues.removeElementAt(index);
                                                // Emptying the hand makes the player the winner; the
                                                // check after the play then moves to phase 13.
                                                if (seats[0].handCards.size() == 0 && winnerSeat == -1) {
                                                    winnerSeat = 0;
                                                    computeScores();
                                                }
                                                // After a play, seat 1 acts next through phase 0,
                                                // with a fresh wait.
                                                phase = 0;
                                                waitTicks = 0;
                                                lastSeat = 0;
                                                currentSeat = 1;
                                            }
                                            lastHand = hand;
                                        }
                                    }
                                    seats[0].selected.removeAllElements();
                                    seats[0].cursor = seats[0].handCards.size();
                                }
                            } else {
                                seats[0].playedValues.removeAllElements();
                                seats[0].playedCards.removeAllElements();
                                seats[0].selected.removeAllElements();
                                seats[0].cursor = seats[0].handCards.size();
                                phase = 10;
                                textTimer = 30;
                                clearKeys();
                            }
                        }
                        if (winnerSeat != -1) {
                            phase = 13;
                            return;
                        }
                        return;
                    case 2:
                        // Each card stays on screen for framesPerCard frames. With 17 cards the
                        // deal ends when dealIndex reaches 34, and bidding starts.
                        dealIndex++;
                        if (dealIndex / framesPerCard < seats[0].handCards.size()) {
                            phase = 2;
                            return;
                        }
                        phase = 16;
                        dealIndex = 0;
                        return;
                    // Shows seat 1's move, then hands the turn to seat 2. A pass shows its speech
                    // for 9 updates and a play for 6.
                    case 3:
                        flashTicks++;
                        if (flashTicks > flashLimit) {
                            flashTicks = 0;
                        }
                        animTicks++;
                        if (seats[1].playedValues.size() == 0) {
                            if (animTicks > 8) {
                                animTicks = 0;
                                waitTicks = 0;
                                currentSeat = 2;
                                phase = 0;
                                return;
                            }
                            return;
                        }
                        if (animTicks > 5) {
                            animTicks = 0;
                            waitTicks = 0;
                            currentSeat = 2;
                            phase = 0;
                            return;
                        }
                        return;
                    // Same for seat 2, then back to the player. A pass shows for 9 updates, while
                    // a play hands over at this phase's first update.
                    case 4:
                        flashTicks++;
                        if (flashTicks > flashLimit) {
                            flashTicks = 0;
                        }
                        animTicks++;
                        if (seats[2].playedValues.size() == 0) {
                            if (animTicks > 8) {
                                animTicks = 0;
                                waitTicks = 0;
                                currentSeat = 0;
                                phase = 0;
                                return;
                            }
                            return;
                        }
                        animTicks = 0;
                        waitTicks = 0;
                        currentSeat = 0;
                        phase = 0;
                        return;
                    case 6:
                        animTicks++;
                        if (animTicks > animLimit) {
                            animTicks = 0;
                            phase = 0;
                            return;
                        }
                        return;
                    // Phase 8 gives way to phase 9 on its first update, and flashTicks keeps
                    // counting across both phases.
                    case 8:
                        phase = 9;
                        flashTicks++;
                        if (flashTicks > flashLimit) {
                            phase = 9;
                            flashTicks = 0;
                            return;
                        }
                        return;
                    // The player's opening line stays until flashTicks exceeds flashLimit, then
                    // dealing starts.
                    case 9:
                        flashTicks++;
                        if (flashTicks > flashLimit) {
                            phase = 2;
                            flashTicks = 0;
                            return;
                        }
                        return;
                    // The player passed. The pass line shows for 14 updates (animTicks past
                    // animLimit), then seat 1 acts.
                    case 10:
                        flashTicks++;
                        if (flashTicks > flashLimit) {
                            flashTicks = 0;
                        }
                        animTicks++;
                        if (animTicks > animLimit) {
                            animTicks = 0;
                            waitTicks = 0;
                            currentSeat = 1;
                            phase = 0;
                            return;
                        }
                        return;
                    // Result screen. Any pending key either shows the unlock screen, when paint
                    // set levelUp while adding the score, or starts the next round.
                    case 11:
                        for (int i = 0; i < keyState.length; i++) {
                            if (keyState[i] != 0) {
                                if (levelUp) {
                                    levelUp = false;
                                    state = 56;
                                    // the held key must not also leave the unlock screen
                                    clearKeys();
                                } else {
                                    newRound();
                                }
                            }
                        }
                        return;
                    // Landlord reveal for flashLimit + 1 updates. The landlord then leads: by
                    // input if it is seat 0, or through phase 0, where lastSeat equal to
                    // currentSeat makes the AI lead.
                    case 12:
                        flashTicks++;
                        if (flashTicks > flashLimit) {
                            if (currentSeat == 0) {
                                phase = 1;
                            } else {
                                phase = 0;
                            }
                            flashTicks = 0;
                            return;
                        }
                        return;
                    // Round over: select opens the result. Each multi-round item loses one round
                    // here; an item already at 0 has its itemUsed counter reset so it can be
                    // bought again.
                    case 13:
                        if (keyState[4] == 1) {
                            phase = 11;
                            scoreAdded = 0;
                            // itemCounts has 10 entries, so the bound is 6, and only i = 3, 4 and
                            // 5 pass the i > 2 test.
                            for (int i = 0; i < itemCounts.length - 4; i++) {
                                if (i > 2) {
                                    if (itemCounts[i] > 0) {
                                        itemCounts[i]--;
                                    } else {
                                        itemUsed[i] = 0;
                                    }
                                }
                            }
                        }
                        clearKeys();
                        return;
                    case 16:
                        // cursorIndex 0 to 3 are the bid choices 3, 2, 1 and pass, in the order
                        // the bid bar shows them.
                        if (cursorIndex < 4) {
                            if (keyState[2] == 1 || keyState[2] == 3) {
                                cursorIndex--;
                            }
                            if (keyState[3] == 1 || keyState[3] == 3) {
                                cursorIndex++;
                            }
                            // Index 4, past the pass, is the item entry that the else branch serves.
                            cursorIndex = cursorIndex > 4 ? 0 : cursorIndex;
                            cursorIndex = cursorIndex < 0 ? 4 : cursorIndex;
                            if (keyState[4] == 1) {
                                keyLatch = false;
                                // bid = 3 - cursorIndex, so 0 gives 3 and 3 gives 0, which becomes
                                // -1 for a pass.
                                seats[0].bid = 3 - cursorIndex;
                                if (seats[0].bid == 0) {
                                    seats[0].bid = -1;
                                }
                                // A player bid of 3 wins outright. Otherwise the highest bid wins
                                // and ties go to the lower seat: bids 2, 2, 1 make seat 0 landlord
                                // at 2.
                                if (seats[0].bid == 3) {
                                    bidLevel = 3;
                                    currentSeat = 0;
                                } else if (seats[0].bid != -1 || seats[1].bid != -1 || seats[2].bid != -1) {
                                    if (seats[1].bid > seats[0].bid) {
                                        if (seats[2].bid > seats[1].bid) {
                                            bidLevel = seats[2].bid;
                                            currentSeat = 2;
                                        } else {
                                            bidLevel = seats[1].bid;
                                            currentSeat = 1;
                                        }
                                    } else if (seats[2].bid > seats[0].bid) {
                                        bidLevel = seats[2].bid;
                                        currentSeat = 2;
                                    } else {
                                        bidLevel = seats[0].bid;
                                        currentSeat = 0;
                                    }
                                }
                                // Nobody bid, so currentSeat is still the -1 set by newRound; seat
                                // 1 then becomes landlord at 1.
                                if (currentSeat == -1) {
                                    currentSeat = 1;
                                    bidLevel = 1;
                                }
                                // The landlord's hand is arranged, it receives the three hidden
                                // cards, and through lastSeat it gets the first lead.
                                CardLogic.arrangeHand(seats[currentSeat]);
                                lastSeat = currentSeat;
                                landlordSeat = currentSeat;
                                for (int i = 0; i < 3; i++) {
                                    CardLogic.addCard(seats[landlordSeat], hiddenCards[i]);
                                }
                                phase = 12;
                            }
                        } else {
                            // Item entry, cursorIndex 4. Left and right still move the cursor, and
                            // up or down jump back to the first bid. Select loads the three item
                            // icons and opens the item menu.
                            if (keyState[2] == 1 || keyState[2] == 3) {
                                cursorIndex--;
                            }
                            if (keyState[3] == 1 || keyState[3] == 3) {
                                cursorIndex++;
                            }
                            if (keyState[0] == 1 || keyState[0] == 3) {
                                cursorIndex = 0;
                            }
                            if (keyState[1] == 1 || keyState[1] == 3) {
                                cursorIndex = 0;
                            }
                            cursorIndex = cursorIndex > 4 ? 0 : cursorIndex;
                            cursorIndex = cursorIndex < 0 ? 4 : cursorIndex;
                            if (keyState[4] == 1) {
                                itemIcons = new Image[3];
                                for (int i = 0; i < itemIcons.length; i++) {
                                    itemIcons[i] = loadImage("/item_" + i + ".png");
                                }
                                cursorImage = loadImage("/cursor.png");
                                phase = 17;
                            }
                        }
                        clearKeys();
                        return;
                    // Item menu. Up or left moves back and down or right forward, wrapping over
                    // the three cards; slot 16 frees the icons and returns to bidding.
                    case 17:
                        if (keyState[0] < 1 && keyState[2] < 1) {
                            if (keyState[1] >= 1 || keyState[3] >= 1) {
                                itemIndex++;
                                clearKeys();
                            }
                        } else {
                            itemIndex--;
                            clearKeys();
                        }
                        itemIndex = itemIndex < 0 ? 2 : itemIndex;
                        itemIndex = itemIndex > 2 ? 0 : itemIndex;
                        if (keyState[16] >= 1) {
                            itemIcons = null;
                            cursorImage = null;
                            phase = 16;
                        }
                        if (keyState[4] >= 1 || keyState[15] >= 1) {
                            keyLatch = false;
                            // Using a card costs one and only marks it active; its score effect
                            // comes in computeScores. A count of 0 makes the press do nothing.
                            switch (itemIndex) {
                                case 0:
                                    if (itemCounts[0] > 0) {
                                        itemCounts[0]--;
                                        activeItem = 0;
                                        useAnimation = 4;
                                    }
                                    break;
                                case 1:
                                    if (itemCounts[1] > 0) {
                                        itemCounts[1]--;
                                        activeItem = 1;
                                        useAnimation = 5;
                                    }
                                    break;
                                case 2:
                                    if (itemCounts[2] > 0) {
                                        itemCounts[2]--;
                                        activeItem = 2;
                                        useAnimation = 6;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        clearKeys();
                        return;
                    default:
                        return;
                }
            // Help stub: select or slot 16 returns to the main menu, reloading the cover if
            // needed.
            case 5:
                if (keyState[4] < 1 && keyState[16] < 1) {
                    return;
                }
                if (coverImage == null) {
                    coverImage = loadImage("/cover.png");
                }
                state = 2;
                return;
            case 7:
                updatePauseMenu();
                return;
            // The sound screen's keys are read in paint.
            case 10:
                return;
            // Mode select over the two labels loaded by loadResources(2). Changing the entry
            // restarts the marquee at the right edge.
            case 50:
                if (keyState[2] >= 1) {
                    menuIndex--;
                    scrollX = screenWidth;
                    clearKeys();
                } else if (keyState[3] >= 1) {
                    menuIndex++;
                    scrollX = screenWidth;
                    clearKeys();
                }
                menuIndex = menuIndex < 0 ? menuItems.length - 1 : menuIndex;
                menuIndex = menuIndex > menuItems.length - 1 ? 0 : menuIndex;
                if (keyState[4] < 1 && keyState[15] < 1) {
                    return;
                }
                keyLatch = false;
                clearKeys();
                // First entry: fresh score, gameMode 1 and a character select without locks.
                if (menuIndex == 0) {
                    score = 0;
                    gameMode = 1;
                    menuIndex = 0;
                    scrollX = screenWidth;
                    state = 51;
                    return;
                }
                // Second entry: the saved score must be one int in the single record of saveName.
                // A missing store, a wrong record count or a short record deletes the store and
                // saves a new score of 0.
                if (menuIndex == 1) {
                    RecordStore store = null;
                    try {
                        if ((store = RecordStore.openRecordStore(saveName, false)) == null) {
                            throw new Exception();
                        }
                        if (store.getNumRecords() != 1) {
                            throw new Exception();
                        }
                        byte[] record = store.getRecord(1);
                        ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                        score = new DataInputStream(bytes).readInt();
                        store.closeRecordStore();
                    } catch (Exception e) {
                        try {
                            if (store != null) {
                                store.closeRecordStore();
                            }
                        } catch (Exception ignored) {
                        }
                        try {
                            RecordStore.deleteRecordStore(saveName);
                        } catch (Exception ignored) {
                        }
                        score = 0;
                        saveScore();
                    }
                    gameMode = 2;
                    menuIndex = 0;
                    scrollX = screenWidth;
                    state = 52;
                    return;
                }
                return;
            // Free character select over six characters. Select or slot 15 fixes the player and
            // draws two opponents.
            case 51:
                {
                    if (keyState[2] >= 1) {
                        menuIndex--;
                        scrollX = screenWidth;
                        clearKeys();
                    } else if (keyState[3] >= 1) {
                        menuIndex++;
                        scrollX = screenWidth;
                        clearKeys();
                    }
                    menuIndex = menuIndex < 0 ? 5 : menuIndex;
                    menuIndex = menuIndex > 5 ? 0 : menuIndex;
                    if (keyState[4] < 1 && keyState[15] < 1) {
                        return;
                    }
                    keyLatch = false;
                    clearKeys();
                    selectedPlayer = menuIndex;
                    // Re-rolls until the three indexes all differ. first and second each avoid the
                    // player, then first is rolled again until it also differs from second.
                    int first = CardLogic.randomInt(0, 5);
                    int second = CardLogic.randomInt(0, 5);
                    for (; first == selectedPlayer; first = CardLogic.randomInt(0, 5)) {
                    }
                    for (; second == selectedPlayer; second = CardLogic.randomInt(0, 5)) {
                    }
                    for (; first == second || first == selectedPlayer; first = CardLogic.randomInt(0, 5)) {
                    }
                    opponent1 = first;
                    opponent2 = second;
                    System.out.println("selWho = " + selectedPlayer);
                    System.out.println("vs1 = " + opponent1);
                    System.out.println("vs2 = " + opponent2);
                    state = 53;
                    menuIndex = 0;
                    return;
                }
            case 52:
                if (keyState[2] >= 1) {
                    menuIndex--;
                    scrollX = screenWidth;
                    clearKeys();
                } else if (keyState[3] >= 1) {
                    menuIndex++;
                    scrollX = screenWidth;
                    clearKeys();
                }
                menuIndex = menuIndex < 0 ? 5 : menuIndex;
                menuIndex = menuIndex > 5 ? 0 : menuIndex;
                // The story select only accepts characters up to unlockedLevel; otherwise it works
                // like the free select.
                if (unlockedLevel >= menuIndex && (keyState[4] >= 1 || keyState[15] >= 1)) {
                    keyLatch = false;
                    clearKeys();
                    selectedPlayer = menuIndex;
                    int first = CardLogic.randomInt(0, 5);
                    int second = CardLogic.randomInt(0, 5);
                    for (; first == selectedPlayer; first = CardLogic.randomInt(0, 5)) {
                    }
                    for (; second == selectedPlayer; second = CardLogic.randomInt(0, 5)) {
                    }
                    for (; first == second || first == selectedPlayer; first = CardLogic.randomInt(0, 5)) {
                    }
                    opponent1 = first;
                    opponent2 = second;
                    System.out.println("selWho = " + selectedPlayer);
                    System.out.println("vs1 = " + opponent1);
                    System.out.println("vs2 = " + opponent2);
                    state = 53;
                    menuIndex = 0;
                    return;
                }
                return;
            case 53:
                // Game loading runs one step per frame until its last step starts the round.
                loadResources(3);
                return;
            case 56:
                // Unlock screen: select or slot 15 starts the next round.
                if (keyState[4] < 1 && keyState[15] < 1) {
                    return;
                }
                newRound();
                return;
            case 100:
            // Scrolls by one proportional small-font height per press. The lower limit is
            // lineCount heights minus 104 pixels, so 12 lines of 13 pixels stop at -52, four
            // presses down.
            case 107:
                {
                    if ((keyState[0] >= 1 || keyState[2] >= 1) && scrollY < 0) {
                        scrollY += Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)
                                .getHeight();
                    }
                    if ((keyState[1] >= 1 || keyState[3] >= 1)
                            && scrollY > -(lineCount * Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                                    Font.SIZE_SMALL).getHeight() - 104)) {
                        scrollY -= Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)
                                .getHeight();
                    }
                    if (keyState[16] >= 1) {
                        if (coverImage == null) {
                            coverImage = loadImage("/cover.png");
                        }
                        state = 2;
                        keyLatch = false;
                        clearKeys();
                    }
                    clearKeys();
                    return;
                }
            // Hero name entry: left and right cycle the letter from 0 to 25 with wrap. Each
            // confirm stores the letter in the next of the three columns of row entryRow and puts
            // the cursor back on 'A'.
            case 101:
                if (keyState[2] >= 1) {
                    if (enteringName) {
                        if (letterIndex == 0) {
                            letterIndex = 25;
                        } else {
                            letterIndex--;
                        }
                    }
                } else if (keyState[3] >= 1 && enteringName) {
                    if (letterIndex == 25) {
                        letterIndex = 0;
                    } else {
                        letterIndex++;
                    }
                }
                if (keyState[4] >= 1 || keyState[15] >= 1) {
                    keyLatch = false;
                    if (enteringName) {
                        if (!firstLetterSet) {
                            firstLetterSet = true;
                            heroNames[0][entryRow] = letterIndex;
                        } else if (!secondLetterSet) {
                            secondLetterSet = true;
                            heroNames[1][entryRow] = letterIndex;
                        } else if (!thirdLetterSet) {
                            thirdLetterSet = true;
                            heroNames[2][entryRow] = letterIndex;
                            enteringName = false;
                        }
                        letterIndex = 0;
                    }
                }
                // Leaving works only once the name is complete; it rebuilds the main menu.
                if (keyState[16] >= 1 && !enteringName) {
                    keyLatch = false;
                    clearKeys();
                    backToMenu();
                    state = 2;
                }
                clearKeys();
                return;
            // Shop: up or left and down or right move through the nine entries without wrapping.
            case 103:
                if (keyState[0] < 1 && keyState[2] < 1) {
                    if (keyState[1] >= 1 || keyState[3] >= 1) {
                        if (shopCursor < 8) {
                            shopCursor++;
                        }
                        if (shopIndex < itemNames.length - 1) {
                            shopIndex++;
                        }
                        clearKeys();
                    }
                } else {
                    if (shopCursor > 0) {
                        shopCursor--;
                    }
                    if (shopIndex > 0) {
                        shopIndex--;
                    }
                    clearKeys();
                }
                if (keyState[4] >= 1 || keyState[15] >= 1) {
                    // Prices items 0 to 2 always, items 3 to 5 only while they have no rounds
                    // left, and themes only when they are not the current theme. Each confirm on 3
                    // to 5 is counted in itemUsed.
                    switch (shopIndex) {
                        case 0:
                            shopTitle = itemNames[0];
                            price = 10;
                            break;
                        case 1:
                            shopTitle = itemNames[1];
                            price = 15;
                            break;
                        case 2:
                            shopTitle = itemNames[2];
                            price = 20;
                            break;
                        case 3:
                            if (itemCounts[3] == 0) {
                                shopTitle = itemNames[3];
                                price = 25;
                            }
                            itemUsed[3]++;
                            break;
                        case 4:
                            if (itemCounts[4] == 0) {
                                shopTitle = itemNames[4];
                                price = 30;
                            }
                            itemUsed[4]++;
                            break;
                        case 5:
                            if (itemCounts[5] == 0) {
                                shopTitle = itemNames[5];
                                price = 35;
                            }
                            itemUsed[5]++;
                            break;
                        case 6:
                            if (itemCounts[6] != 1) {
                                shopTitle = itemNames[6];
                                price = 20;
                            }
                            break;
                        case 7:
                            if (itemCounts[6] != 2) {
                                shopTitle = itemNames[7];
                                price = 20;
                            }
                            break;
                        case 8:
                            if (itemCounts[6] != 3) {
                                shopTitle = itemNames[8];
                                price = 20;
                            }
                            break;
                        default:
                            break;
                    }
                    // Goes to the confirm screen when score covers price. The exception is entry
                    // 3, 4 or 5 while it still has rounds and has been confirmed more than once;
                    // then the shop stays.
                    if (score >= price) {
                        if ((itemCounts[3] <= 0 || itemUsed[3] <= 1 || shopIndex != 3)
                                && (itemCounts[4] <= 0 || itemUsed[4] <= 1 || shopIndex != 4)
                                && (itemCounts[5] <= 0 || itemUsed[5] <= 1 || shopIndex != 5)) {
                            state = 108;
                        }
                    } else {
                        // A score below the price shows the not-enough screen, state -77.
                        state = -77;
                    }
                    clearKeys();
                }
                // Leaving the shop preloads icons for active multi-round items, which the table
                // draws, and a five-entry label list. It then returns to returnState.
                if (keyState[16] >= 1) {
                    itemIcons = new Image[9];
                    if (itemCounts[3] > 0) {
                        itemIcons[3] = loadImage("/item_3.png");
                    }
                    if (itemCounts[4] > 0) {
                        itemIcons[4] = loadImage("/item_4.png");
                    }
                    if (itemCounts[5] > 0) {
                        itemIcons[5] = loadImage("/item_5.png");
                    }
                    menuItems = new Image[5];
                    menuItems[0] = loadImage("/tx8.png");
                    menuItems[1] = loadImage("/tx9.png");
                    menuItems[2] = loadImage("/tx3.png");
                    menuItems[3] = loadImage("/tx4.png");
                    menuItems[4] = loadImage("/tx10.png");
                    if (menuBack == null) {
                        menuBack = loadImage("/menuback.png");
                    }
                    state = returnState;
                    keyLatch = false;
                }
                clearKeys();
                return;
            // Help scrolling. Up or left moves up by 16 until textY is back at 26. Down or right
            // moves down until the last line is on screen: with lineHeight 14, 208 / 14 = 14 rows
            // fit, so 20 lines stop at -(20 - 13) * 14 = -98. These branches return without
            // clearing, so a held key keeps scrolling every frame.
            case 104:
                if (keyState[16] >= 1) {
                    state = returnState;
                    if (returnState == 2 && coverImage == null) {
                        coverImage = loadImage("/cover.png");
                    }
                    keyLatch = false;
                    break;
                }
                if (keyState[0] < 1 && keyState[2] < 1) {
                    if (keyState[1] < 1 && keyState[3] < 1
                            || textY <= -(textLines.length - (screenHeight / lineHeight - 1)) * lineHeight) {
                        return;
                    }
                    textY -= 16;
                    return;
                }
                if (textY < 26) {
                    textY += 16;
                    return;
                }
                return;
            case 105:
                if (keyState[16] >= 1) {
                    state = 3;
                    phase = 16;
                    background = null;
                    keyLatch = false;
                    break;
                }
                return;
            // Buying: slot 15 takes the price from score first and then grants the entry. That is
            // one card for 0 to 2, 10 rounds for 3, 20 rounds for 4 and 5, or the theme and its
            // background for 6 to 8. Slot 16 goes back to the shop.
            case 108:
                if (keyState[16] >= 1) {
                    state = 103;
                    keyLatch = false;
                    clearKeys();
                }
                if (keyState[15] >= 1) {
                    score -= price;
                    switch (shopIndex) {
                        case 0:
                            itemCounts[0]++;
                            state = 109;
                            break;
                        case 1:
                            itemCounts[1]++;
                            state = 109;
                            break;
                        case 2:
                            itemCounts[2]++;
                            state = 109;
                            break;
                        case 3:
                            if (itemCounts[3] == 0) {
                                itemCounts[3] += 10;
                                state = 109;
                            }
                            break;
                        case 4:
                            if (itemCounts[4] == 0) {
                                itemCounts[4] += 20;
                                state = 109;
                            }
                            break;
                        case 5:
                            if (itemCounts[5] == 0) {
                                itemCounts[5] += 20;
                                state = 109;
                            }
                            break;
                        case 6:
                            if (itemCounts[6] != 1) {
                                background = loadImage("/xq.png");
                                itemCounts[6] = 1;
                                state = 109;
                            }
                            break;
                        case 7:
                            if (itemCounts[6] != 2) {
                                background = loadImage("/zj.png");
                                itemCounts[6] = 2;
                                state = 109;
                            }
                            break;
                        case 8:
                            if (itemCounts[6] != 3) {
                                background = loadImage("/dc.png");
                                itemCounts[6] = 3;
                                state = 109;
                            }
                            break;
                        default:
                            break;
                    }
                    keyLatch = false;
                    break;
                }
                return;
            case 109:
                if (keyState[16] >= 1) {
                    state = 103;
                    return;
                }
                return;
            // Story crawl: slot 16 asks paint to finish with the second wipe.
            case 111:
                if (keyState[16] >= 1) {
                    skipState = 2;
                    return;
                }
                return;
            default:
                return;
        }
        // Reached only by branches that break out of the switch.
        clearKeys();
    }

    /**
     * Scores the finished round for all three seats from base = multiplier * bidLevel. Item
     * effects touch seat 0, and only in the two cases where the player's side wins.
     */
    private void computeScores() {
        // resultIndex is 1 when the player's side won: either the player as landlord won, or the
        // player was a farmer and the winner was not the landlord.
        if (landlordSeat == 0) {
            if (winnerSeat != landlordSeat) {
                resultIndex = 0;
            } else {
                resultIndex = 1;
            }
        } else if (landlordSeat != 0) {
            if (winnerSeat == landlordSeat) {
                resultIndex = 0;
            } else {
                resultIndex = 1;
            }
        }
        // Landlord won: the landlord gets +2 * base and each farmer -base. A bid of 2 with one
        // doubling gives base 4, so +8, -4 and -4.
        if (landlordSeat == winnerSeat) {
            for (int i = 0; i < 3; i++) {
                seats[i].score = multiplier * bidLevel;
                if (i == landlordSeat) {
                    seats[i].score <<= 1;
                } else {
                    seats[i].score = -seats[i].score;
                }
            }
            if (landlordSeat == 0) {
                // activeItem 0 multiplies by 10. Item 1 multiplies by 50 when the random draw is
                // even, about half the time, and item 2 by 100 when the draw is a multiple of 3,
                // about a third.
                switch (activeItem) {
                    case 0:
                        seats[0].score *= 10L;
                        break;
                    case 1:
                        if (Math.abs(random.nextInt() % 2) == 0) {
                            seats[0].score *= 50L;
                        }
                        break;
                    case 2:
                        if (Math.abs(random.nextInt() % 3) == 0) {
                            seats[0].score *= 100L;
                        }
                        break;
                    default:
                        break;
                }
                // Multi-round items multiply the score: item 3 alone by 3, item 4 alone by 2,
                // items 3 and 4 by 3, items 3 and 5 by 6, items 4 and 5 by 4 and all three by 6.
                // Item 5 alone changes nothing.
                if (itemCounts[3] > 0 && itemCounts[4] == 0 && itemCounts[5] == 0) {
                    seats[0].score *= 3L;
                }
                if (itemCounts[3] == 0 && itemCounts[4] > 0 && itemCounts[5] == 0) {
                    seats[0].score <<= 1;
                }
                if (itemCounts[3] > 0 && itemCounts[4] > 0 && itemCounts[5] == 0) {
                    seats[0].score *= 3L;
                }
                if (itemCounts[3] > 0 && itemCounts[4] == 0 && itemCounts[5] > 0) {
                    seats[0].score *= 6L;
                }
                if (itemCounts[3] == 0 && itemCounts[4] > 0 && itemCounts[5] > 0) {
                    seats[0].score <<= 2;
                }
                if (itemCounts[3] > 0 && itemCounts[4] > 0 && itemCounts[5] > 0) {
                    seats[0].score *= 6L;
                }
                // Each farmer then loses half of the player's final score: 8 raised tenfold to 80
                // leaves them at -40 each.
                seats[1].score = -(seats[0].score / 2L);
                seats[2].score = -(seats[0].score / 2L);
                return;
            }
        } else {
            // Landlord lost: each farmer gets +base and the landlord -2 * base.
            for (int i = 0; i < 3; i++) {
                seats[i].score = multiplier * bidLevel;
                if (i == landlordSeat) {
                    seats[i].score = -2L * seats[i].score;
                }
            }
            if (landlordSeat != 0) {
                switch (activeItem) {
                    case 0:
                        seats[0].score *= 10L;
                        break;
                    case 1:
                        if (Math.abs(random.nextInt() % 2) == 0) {
                            seats[0].score *= 50L;
                        }
                        break;
                    case 2:
                        if (Math.abs(random.nextInt() % 3) == 0) {
                            seats[0].score *= 100L;
                        }
                        break;
                    default:
                        break;
                }
                if (itemCounts[3] > 0 && itemCounts[4] == 0 && itemCounts[5] == 0) {
                    seats[0].score *= 3L;
                }
                if (itemCounts[3] == 0 && itemCounts[4] > 0 && itemCounts[5] == 0) {
                    seats[0].score <<= 1;
                }
                if (itemCounts[3] > 0 && itemCounts[4] > 0 && itemCounts[5] == 0) {
                    seats[0].score *= 3L;
                }
                if (itemCounts[3] > 0 && itemCounts[4] == 0 && itemCounts[5] > 0) {
                    seats[0].score *= 6L;
                }
                if (itemCounts[3] == 0 && itemCounts[4] > 0 && itemCounts[5] > 0) {
                    seats[0].score <<= 2;
                }
                if (itemCounts[3] > 0 && itemCounts[4] > 0 && itemCounts[5] > 0) {
                    seats[0].score *= 6L;
                }
                // The AI landlord's score then falls by the player's final score and rises by the
                // other farmer's. With base 4, a tenfold item and seat 1 as landlord, that is -8 -
                // 40 + 4 = -44.
                if (landlordSeat == 1) {
                    seats[1].score -= seats[0].score;
                    seats[1].score += seats[2].score;
                    return;
                }
                seats[2].score -= seats[0].score;
                seats[2].score += seats[1].score;
            }
        }
    }

    /**
     * Draws the deck as 9 - dealt card backs, each one pixel up and left of the last, centred 9
     * pixels right of the screen middle. With dealt = 5, four backs remain.
     */
    private static void drawDeck(Graphics graphics, int dealt) {
        int count = 9 - dealt;
        int x = (screenWidth - cardBackImage.getWidth()) / 2 + 9;
        int y = (screenHeight - cardBackImage.getHeight()) / 2;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < count; i++) {
            graphics.drawImage(cardBackImage, x - i, y - i, 20);
        }
    }

    /**
     * Frees the table background and restores the main menu images and state 2. menuItems is
     * always rebuilt, since other screens replace it with shorter lists.
     */
    private void backToMenu() {
        background = null;
        if (coverImage == null) {
            coverImage = loadImage("/cover.png");
        }
        menuItems = new Image[7];
        for (int i = 0; i < menuItems.length; i++) {
            if (menuItems[i] == null) {
                if (i == 0) {
                    menuItems[i] = loadImage("/tx" + i + ".png");
                } else if (i == 1) {
                    menuItems[i] = loadImage("/tx11.png");
                } else {
                    menuItems[i] = loadImage("/tx" + (i - 1) + ".png");
                }
            }
        }
        if (swordImage == null) {
            swordImage = loadImage("/sword.png");
        }
        if (menuBack == null) {
            menuBack = loadImage("/menuback.png");
        }
        state = 2;
    }

    /**
     * Loads or frees images for one of four stages. Stages 0 and 3 are spread over frames: each
     * call raises loadStep and runs that step, and steps without work only move the loading bar.
     * Step 21 ends those stages and resets loadStep to 0. Stages 1 and 2 run at once.
     */
    private void loadResources(int stage) {
        if (stage == 0) {
            // loadStep starts at 1, so the first startup call runs step 2, which loads the main
            // menu; steps 3 to 20 only fill the bar.
            switch (++loadStep) {
                case 1:
                    ((Object[]) null)[0] = loadImage("/logo1.png");
                    ((Object[]) null)[1] = loadImage("/logo2.png");
                    ((Object[]) null)[2] = loadImage("/logo3.png");
                    swordImage = loadImage("/sword.png");
                    menuBack = loadImage("/menuback.png");
                    state = 1;
                    return;
                case 2:
                    {
                        coverImage = loadImage("/cover.png");
                        menuItems = new Image[7];
                        for (int i = 0; i < menuItems.length; i++) {
                            if (menuItems[i] == null) {
                                if (i == 0) {
                                    menuItems[i] = loadImage("/tx" + i + ".png");
                                } else if (i == 1) {
                                    menuItems[i] = loadImage("/tx11.png");
                                } else {
                                    menuItems[i] = loadImage("/tx" + (i - 1) + ".png");
                                }
                            }
                        }
                        swordImage = loadImage("/sword.png");
                        menuBack = loadImage("/menuback.png");
                        cursorImage = loadImage("/cursor.png");
                        loadImage("/option.png");
                        return;
                    }
                case 21:
                    state = 2;
                    loadStep = 0;
                    clearKeys();
                    break;
                default:
                    break;
            }
            return;
        }
        // Story: frees the main menu images and loads the background, using the shop theme if set
        // and /b5 otherwise.
        if (stage == 1) {
            coverImage = null;
            for (int i = 0; i < menuItems.length; i++) {
                if (menuItems[i] != null) {
                    menuItems[i] = null;
                }
            }
            if (swordImage != null) {
                swordImage = null;
            }
            if (menuBack != null) {
                menuBack = null;
            }
            if (rankStore.items[6] != 0) {
                background = loadImage("/b" + rankStore.items[6] + ".png");
                return;
            }
            background = loadImage("/b5.png");
            return;
        }
        // Mode select: the two mode labels tx6 and tx7, the sword, the plate and all six heads.
        if (stage == 2) {
            background = loadImage("/selback.png");
            menuItems = new Image[2];
            for (int i = 0; i < menuItems.length; i++) {
                menuItems[i] = loadImage("/tx" + (i + 6) + ".png");
            }
            swordImage = loadImage("/sword.png");
            menuBack = loadImage("/menuback.png");
            headImages = new Image[6];
            for (int i = 0; i < headImages.length; i++) {
                headImages[i] = loadImage("/h" + i + ".png");
            }
            return;
        }
        // Game load, after a character is chosen. loadStep was left at 0 by startup, so this stage
        // starts at step 1.
        if (stage == 3) {
            switch (++loadStep) {
                // Step 1 frees the select-screen images before the table images come in.
                case 1:
                    menuBack = null;
                    swordImage = null;
                    headImages = null;
                    for (int i = 0; i < menuItems.length; i++) {
                        menuItems[i] = null;
                    }
                    background = null;
                    return;
                case 2:
                    dizhuImage = loadImage("/dizhu.png");
                    bidBarImage = loadImage("/jf.png");
                    bidHighlight = loadImage("/jf2.png");
                    cardImage = loadImage("/card.png");
                    cardBackImage = loadImage("/vcard.png");
                    mkImage = loadImage("/mk.png");
                    return;
                case 3:
                    // Only the three characters in play get their portrait and head loaded; the
                    // other entries stay null.
                    playerImages = new Image[6];
                    headImages = new Image[6];
                    for (int i = 0; i < 6; i++) {
                        if (i == selectedPlayer || i == opponent1 || i == opponent2) {
                            playerImages[i] = loadImage("/player_" + i + ".png");
                            headImages[i] = loadImage("/h" + i + ".png");
                            System.out.println("head = " + i);
                        }
                    }
                    // The table background follows the player's character, not the shop theme.
                    background = loadImage("/b" + selectedPlayer + ".png");
                    return;
                case 4:
                    {
                        toolbarImage = loadImage("/m.png");
                        loadImage("/daojucmd.png");
                        loadImage("/daojucmd1.png");
                        cornerImage = loadImage("/lst.png");
                        loadImage("/up.png");
                        loadImage("/down.png");
                        giveUpImage = loadImage("/giveup.png");
                        return;
                    }
                case 5:
                    bombImages = new Image[4];
                    for (int i = 0; i < bombImages.length; i++) {
                        bombImages[i] = loadImage("/bz" + i + ".png");
                    }
                    return;
                // Last step: resets name entry, places the player's portrait and deals the first
                // round.
                case 21:
                    entryRow = 0;
                    blinkTicks = 0;
                    thirdLetterSet = false;
                    secondLetterSet = false;
                    firstLetterSet = false;
                    // A 60x80 portrait gives tableX = (176 - 60 - 10) / 2 = 53 and tableY = (208 -
                    // 80 - 90) / 2 = 19.
                    tableX = (screenWidth - playerImages[selectedPlayer].getWidth() - 10) / 2;
                    tableY = (screenHeight - playerImages[selectedPlayer].getHeight() - 90) / 2;
                    System.out.println("555");
                    newRound();
                    System.out.println("666");
                    loadStep = 0;
                    break;
                default:
                    break;
            }
        }
    }

    // draws one frame of the striped screen transition; returns false when it has finished
    private boolean drawWipe(Graphics graphics, boolean closing) {
        graphics.setColor(0);
        wipeIndex = 0;
        // Fourteen black bars 20 pixels apart move one step right per call. In the closing pass
        // bar i is 2 * i wide, in the other pass 18 - 2 * i wide.
        while (wipeIndex < 14) {
            graphics.fillRect((wipeColumn + wipeIndex) * 20 - 160, 0, closing ? 2 * wipeIndex : 18 - 2 * wipeIndex,
                    screenHeight);
            wipeIndex++;
        }
        // A solid block joins the bars. In the closing pass it runs from the bar train to past the
        // right edge; in the other it runs from -160 over wipeColumn * 20 pixels.
        graphics.fillRect(closing ? (wipeColumn + wipeIndex) * 20 - 160 : -160, 0,
                closing ? screenWidth + 50 : wipeColumn * 20, screenHeight);
        wipeColumn++;
        // The call that raises wipeColumn to 15 ends the pass, so each pass lasts 15 frames; the
        // non-closing pass ends on a fully black screen.
        if (wipeColumn > 14) {
            wipeColumn = 0;
            if (!closing) {
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            return false;
        }
        return true;
    }

    /**
     * Draws five hero rows, 18 pixels apart from y 30: three letters at x 60, 72 and 84, the score
     * at 106 and fixed rank titles at the left. During name entry the edited row shows the letters
     * already set and the current choice, blinking.
     */
    private void drawHeroList(Graphics graphics) {
        blinkTicks++;
        graphics.setColor(255, 255, 255);
        graphics.setFont(smallFont);
        graphics.drawString("英雄榜", screenWidth / 2, 2, 17);
        if (enteringName) {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 5; j++) {
                    if (j != entryRow) {
                        graphics.drawString("" + letters[heroNames[i][j]], 60 + i * 12, 30 + j * 18, 0);
                    } else if (!firstLetterSet) {
                        if (blinkTicks % 4 == 0) {
                            graphics.drawString("" + letters[letterIndex], 60, 30 + entryRow * 18, 0);
                        }
                    } else if (!secondLetterSet) {
                        graphics.drawString("" + letters[heroNames[0][entryRow]], 60, 30 + entryRow * 18, 0);
                        if (blinkTicks % 4 == 0) {
                            graphics.drawString("" + letters[letterIndex], 72, 30 + entryRow * 18, 0);
                        }
                    } else if (!thirdLetterSet) {
                        graphics.drawString("" + letters[heroNames[0][entryRow]], 60, 30 + entryRow * 18, 0);
                        graphics.drawString("" + letters[heroNames[1][entryRow]], 72, 30 + entryRow * 18, 0);
                        if (blinkTicks % 4 == 0) {
                            graphics.drawString("" + letters[letterIndex], 84, 30 + entryRow * 18, 0);
                        }
                    }
                    graphics.drawString("" + heroScores[j], 106, 30 + j * 18, 0);
                }
            }
            graphics.drawString("请按左右键输入名字", screenWidth / 2, screenHeight - 25, 17);
        } else {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 5; j++) {
                    graphics.drawString("" + letters[heroNames[i][j]], 60 + i * 12, 30 + j * 18, 0);
                    graphics.drawString("" + heroScores[j], 106, 30 + j * 18, 0);
                }
            }
        }
        graphics.drawString("统帅", 2, 30, 0);
        graphics.drawString("将军", 2, 48, 0);
        graphics.drawString("太尉", 2, 66, 0);
        graphics.drawString("都督", 2, 84, 0);
        graphics.drawString("列兵", 2, 102, 0);
    }

    /**
     * Draws the current state into the 176x208 area offset by (72, 16), then draws frameImage over
     * the whole 320x240 surface. Several cases also change state or data, so paint must run once
     * per update, as run() arranges.
     */
    protected final void paint(Graphics graphics) {
        graphics.translate(72, 16);
        graphics.setFont(smallFont);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        switch (state) {
            case -77:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(background, 0, 0, 20);
                graphics.setColor(0);
                graphics.setFont(largeFont);
                graphics.setColor(255, 255, 255);
                graphics.drawString("分数不足", screenWidth / 2, screenHeight / 2, 17);
                graphics.drawString("返回", screenWidth, screenHeight, 40);
                break;
            case 0:
            case 53:
                // The bar appears from step 2 to step 20. At step 10 it shows 50% and fills 10 *
                // 145 / 20 - 1 = 71 pixels.
                if (loadStep > 1) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (loadStep <= 20) {
                        int barX = (screenWidth - barWidth) / 2;
                        graphics.setClip(barX, barY, barWidth + 1, barHeight + 1);
                        graphics.setColor(8947848);
                        graphics.drawRect(barX, barY, barWidth, barHeight);
                        graphics.setColor(8947848);
                        if (loadStep > 0) {
                            graphics.fillRect(barX + 1, barY + 1, loadStep * barWidth / 20 - 1, barHeight - 1);
                        }
                        graphics.setFont(largeFont);
                        graphics.setColor(16777215);
                        String text = "读取中...".concat(String.valueOf(loadStep * 100 / 20)).concat("%");
                        int textX = (screenWidth - largeFont.charsWidth(text.toCharArray(), 0, text.length())) / 2;
                        graphics.setClip(textX, barY - largeFont.getHeight(), barWidth, largeFont.getHeight());
                        graphics.drawString(text, textX, barY - largeFont.getHeight(), 20);
                    }
                }
                break;
            case 1:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (introTicks < introLimit) {
                    graphics.drawImage(null, screenWidth / 2, screenHeight / 2, 3);
                    break;
                }
                if (introTicks < introLimit << 1) {
                    graphics.drawImage(null, screenWidth / 2, screenHeight / 2, 3);
                    break;
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(null, screenWidth / 2, screenHeight / 2, 3);
                break;
            case 2:
                {
                    // swordX puts the left sword just beside the menu plate; the right sword is
                    // its mirror at the same distance from the right edge.
                    int swordX = (screenWidth - menuBack.getWidth()) / 2 - swordImage.getWidth() - 2;
                    if (coverImage == null) {
                        coverImage = loadImage("/cover.png");
                    }
                    graphics.drawImage(coverImage, 0, 0, 20);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    // The clip shows one third of the sword image, and moving the image up by
                    // frameCount % 9 / 3 thirds steps through its three frames; frameCount 4 shows
                    // the second.
                    graphics.setClip(swordX, screenHeight - 30 + 6, swordImage.getWidth(), swordImage.getHeight() / 3);
                    graphics.drawImage(swordImage, swordX,
                            screenHeight - 30 + 6 - frameCount % 9 / 3 * (swordImage.getHeight() / 3), 20);
                    graphics.setClip(screenWidth - swordX - swordImage.getWidth(), screenHeight - 30 + 6,
                            swordImage.getWidth(), swordImage.getHeight() / 3);
                    drawMirrored(graphics, swordImage, screenWidth - swordX - swordImage.getWidth(),
                            screenHeight - 30 + 6 - frameCount % 9 / 3 * (swordImage.getHeight() / 3), 20);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(menuBack, screenWidth >> 1, screenHeight - 30, 17);
                    graphics.drawImage(menuItems[menuIndex], screenWidth >> 1, screenHeight - 30 + 7, 17);
                    break;
                }
            case 3:
                // Slot 16 pauses the round (state 54) except in phases 1, 11 and 31. In phase 1
                // update reads it as the pass key.
                if (phase != 11 && phase != 31 && phase != 1 && keyState[16] == 1) {
                    if (state != 54) {
                        pausedState = state;
                        state = 54;
                        soundChoice = 0;
                    }
                    clearKeys();
                }
                graphics.drawImage(background, 0, 0, 20);
                // Hands are hidden during the intro lines and the deal.
                if (phase != 2 && phase != 8 && phase != 9 && phase != 7) {
                    seats[0].drawPlayerHand(graphics);
                    seats[1].drawNextHand(graphics);
                    seats[2].drawPrevHand(graphics);
                }
                for (int i = 0; i < 3; i++) {
                    seats[i].drawPlayedCards(graphics);
                }
                graphics.setClip(screenWidth - toolbarImage.getWidth(), screenHeight - toolbarImage.getHeight(),
                        toolbarImage.getWidth(), toolbarImage.getHeight());
                graphics.drawImage(toolbarImage, screenWidth - toolbarImage.getWidth(),
                        screenHeight - toolbarImage.getHeight(), 20);
                graphics.setClip(0, 0, 176, 208);
                graphics.drawImage(giveUpImage, 176, 208, 40);
                if (gameMode == 2) {
                    // The score panel is centred at the top, and its digits start 40 pixels in.
                    int panelX = 176 - scorePanel.getWidth() >> 1;
                    graphics.drawImage(scorePanel, panelX, 0, 20);
                    // The digit strip only holds 0 to 9, so a negative score is drawn as the minus
                    // image followed by its magnitude.
                    if (score < 0) {
                        graphics.drawImage(minusImage, panelX + 40, 8, 20);
                        drawNumber(graphics, "" + -score, digitImage, panelX + 40 + 10, 6);
                    } else {
                        drawNumber(graphics, "" + score, digitImage, panelX + 40, 6);
                    }
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(shopImage, 0, screenHeight - shopImage.getHeight(), 0);
                // Active multi-round items show their icons, which are loaded on leaving the shop.
                if (itemCounts[3] > 0) {
                    graphics.drawImage(itemIcons[3], screenWidth - itemIcons[3].getWidth() - 4, screenHeight - 32 - 52, 20);
                }
                if (itemCounts[4] > 0) {
                    graphics.drawImage(itemIcons[4], screenWidth - itemIcons[4].getWidth() - 4, screenHeight - 32 - 29, 20);
                }
                if (itemCounts[5] > 0) {
                    graphics.drawImage(itemIcons[5], 2, screenHeight - 32 - 52, 20);
                }
                switch (phase) {
                    case 2:
                        // Dealing shows card dealIndex / framesPerCard and a deck that loses one
                        // back for every three cards dealt.
                        if (dealIndex / framesPerCard < seats[0].handCards.size()) {
                            seats[0].drawDealtCard(graphics, dealIndex / framesPerCard);
                            drawDeck(graphics, (dealIndex / framesPerCard + 1) / 3);
                        }
                        break;
                    case 3:
                        if (seats[1].playedValues.size() == 0) {
                            // A seat that passed speaks its pass line, offset 4, instead of
                            // showing cards.
                            drawSpeech(graphics, opponent1, dialogLines[opponent1 * 9 + 4]);
                            break;
                        }
                        seats[1].drawPlayedCards(graphics);
                        seats[1].drawNextHand(graphics);
                        break;
                    case 4:
                        if (seats[2].playedValues.size() == 0) {
                            drawSpeech(graphics, opponent2, dialogLines[opponent2 * 9 + 4]);
                            break;
                        }
                        seats[2].drawPlayedCards(graphics);
                        seats[2].drawPrevHand(graphics);
                        break;
                    case 8:
                        {
                            String text = "洗  牌...";
                            // The shuffle line shows only while flashTicks is under three quarters
                            // of flashLimit, 24.
                            if (flashTicks < flashLimit * 3 / 4) {
                                drawSpeech(graphics, selectedPlayer, text);
                            }
                            break;
                        }
                    case 9:
                        {
                            String text = dialogLines[selectedPlayer * 9];
                            if (flashTicks < flashLimit) {
                                drawSpeech(graphics, selectedPlayer, text);
                            }
                            break;
                        }
                    case 10:
                        drawSpeech(graphics, selectedPlayer, dialogLines[selectedPlayer * 9 + 4]);
                        break;
                    case 11:
                        {
                            Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                            int boxX = (screenWidth - 146) / 2;
                            int boxY = (screenHeight - 150) / 2;
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            switch (resultIndex) {
                                case 0:
                                    drawSpeech(graphics, selectedPlayer, dialogLines[selectedPlayer * 9 + 8]);
                                    break;
                                case 1:
                                    drawSpeech(graphics, selectedPlayer, dialogLines[selectedPlayer * 9 + 7]);
                                    break;
                                default:
                                    break;
                            }
                            graphics.setFont(font);
                            String score0 = String.valueOf(seats[0].score);
                            String score1 = String.valueOf(seats[1].score);
                            String score2 = String.valueOf(seats[2].score);
                            int width0 = font.stringWidth(score0);
                            int width1 = font.stringWidth(score1);
                            int width2 = font.stringWidth(score2);
                            int height = font.getHeight();
                            graphics.setColor(0);
                            graphics.drawString(score0, boxX + 60 + (50 - width0) / 2, boxY + 38 + (15 - height) / 2, 20);
                            graphics.drawString(score1, boxX + 60 + (50 - width1) / 2, boxY + 70 + (15 - height) / 2, 20);
                            graphics.drawString(score2, boxX + 60 + (50 - width2) / 2, boxY + 102 + (15 - height) / 2,
                                    20);
                            drawFrame(graphics, 0, 70, screenWidth, screenHeight - 70);
                            String[] names = {"刘备", "董卓", "曹操", "夏侯渊", "关羽", "曹仁"};
                            graphics.setColor(16777215);
                            graphics.drawString(names[selectedPlayer], 20, 75, 0);
                            graphics.drawString(score0, screenWidth >> 1, 75, 17);
                            graphics.drawString(names[opponent1], 20, 115, 0);
                            graphics.drawString(score1, screenWidth >> 1, 115, 17);
                            graphics.drawString(names[opponent2], 20, 155, 0);
                            graphics.drawString(score2, screenWidth >> 1, 155, 17);
                            // The round score is added once per result, guarded by scoreAdded,
                            // which update resets on entering phase 11.
                            if (scoreAdded == 0) {
                                score += seats[0].score;
                                if (gameMode == 2) {
                                    saveScore();
                                }
                                // Story mode unlocks the next character when score exceeds
                                // levelStep * (unlockedLevel + 1), up to 5. With level 1 unlocked
                                // the limit is 20 * 2 = 40, so a total of 41 unlocks level 2.
                                if (gameMode == 2 && score > levelStep * (unlockedLevel + 1) && unlockedLevel < 5) {
                                    unlockedLevel++;
                                    if (unlockedLevel > 5) {
                                        unlockedLevel = 5;
                                    }
                                    levelUp = true;
                                    // The store is deleted and recreated so the level is again its
                                    // only record, id 1, which the constructor reads.
                                    try {
                                        RecordStore.deleteRecordStore("levelddz");
                                    } catch (RecordStoreException e) {
                                    }
                                    try {
                                        RecordStore store = RecordStore.openRecordStore("levelddz", true);
                                        byte[] data = new byte[1];
                                        data[0] = unlockedLevel;
                                        store.addRecord(data, 0, data.length);
                                        store.closeRecordStore();
                                    } catch (RecordStoreException e) {
                                    }
                                }
                                scoreAdded = 1;
                            }
                            graphics.drawString("总分数：" + String.valueOf(score), screenWidth >> 1,
                                    screenHeight - 23, 17);
                            break;
                        }
                    case 12:
                        {
                            // The speaker is the character of the landlord's seat.
                            int speaker;
                            if (landlordSeat == 0) {
                                speaker = selectedPlayer;
                            } else if (landlordSeat == 1) {
                                speaker = opponent1;
                            } else {
                                speaker = opponent2;
                            }
                            String text = "";
                            // Bids 3, 2 and 1 pick dialog offsets 1, 2 and 3.
                            if (bidLevel == 3) {
                                text = dialogLines[speaker * 9 + 1];
                            } else if (bidLevel == 2) {
                                text = dialogLines[speaker * 9 + 2];
                            } else if (bidLevel == 1) {
                                text = dialogLines[speaker * 9 + 3];
                            }
                            if (flashTicks < flashLimit) {
                                drawSpeech(graphics, speaker, text);
                                for (int i = 0; i < 3; i++) {
                                    // Card value v is drawn from cell (v % 100 - 3, v / 100) of
                                    // the 25x32 sheet, and ranks 16 and 17 move down by 13 to
                                    // columns 0 and 1. For 214, rank 14 in row 2, the sheet is
                                    // drawn 275 pixels left and 64 up of the clip.
                                    int rank = hiddenCards[i] % 100;
                                    int suit = hiddenCards[i] / 100;
                                    int cardX = 56 + i * 28;
                                    graphics.setClip(cardX, 104, 25, 32);
                                    if (rank == 16 || rank == 17) {
                                        rank -= 13;
                                    }
                                    graphics.drawImage(cardImage, cardX - (rank - 3) * 25, 104 - (suit << 5), 20);
                                }
                            }
                            break;
                        }
                    case 13:
                        drawSpeech(graphics, selectedPlayer, "按<中键>查看结果");
                        break;
                    case 16:
                        drawBidBar(graphics);
                        break;
                    case 17:
                        drawItemMenu(graphics);
                        break;
                    default:
                        break;
                }
                // scrollX counts bomb frames: 1 and 2 show frame 0, 3 to 5 frame 1, 6 to 8 frame 2
                // and 9 to 11 frame 3. At 12 the animation stops and the counter resets.
                if (showBomb) {
                    scrollX++;
                    if (scrollX < 3) {
                        graphics.drawImage(bombImages[0], screenWidth >> 1, screenHeight >> 1, 17);
                        break;
                    }
                    if (scrollX < 6) {
                        graphics.drawImage(bombImages[1], screenWidth >> 1, screenHeight >> 1, 17);
                        break;
                    }
                    if (scrollX < 9) {
                        graphics.drawImage(bombImages[2], screenWidth >> 1, screenHeight >> 1, 17);
                        break;
                    }
                    if (scrollX < 12) {
                        graphics.drawImage(bombImages[3], screenWidth >> 1, screenHeight >> 1, 17);
                        break;
                    }
                    showBomb = false;
                    scrollX = 0;
                }
                break;
            case 5:
                graphics.setColor(0);
                graphics.drawString("帮助", screenWidth / 2 - 16, 5, 0);
                break;
            case 7:
                drawPauseMenu(graphics);
                break;
            case 10:
                // Sound screen: slot 15 toggles the music on or off, and slot 16 returns to
                // returnState.
                if (bgImage == null) {
                    bgImage = loadImage("/bg.png");
                }
                if (bgImage != null) {
                    graphics.drawImage(bgImage, 0, 0, 20);
                }
                graphics.setColor(65280);
                graphics.setColor(-1);
                graphics.drawString(soundOn ? "音乐：开" : "音乐：关", 88, 94, 17);
                if (soundOn) {
                    graphics.drawString("关闭", 0, 208, 36);
                } else {
                    graphics.drawString("开启", 0, 208, 36);
                }
                graphics.drawString("返回 ", 176, 208, 40);
                if (keyState[15] >= 1) {
                    soundOn = !soundOn;
                    if (soundOn) {
                        music.play();
                    } else {
                        music.pause();
                    }
                    clearKeys();
                }
                if (keyState[16] >= 1) {
                    clearKeys();
                    state = returnState;
                    keyLatch = false;
                }
                break;
            case 50:
                {
                    // The marquee moves 2 pixels left per frame. It restarts at the right edge
                    // once its estimated width, characters times the width of one CJK glyph, is
                    // more than 20 pixels past the left edge.
                    int textRow = screenHeight - 60;
                    graphics.drawImage(background, 0, 0, 0);
                    graphics.drawImage(headImages[0], screenWidth >> 1, 63, 17);
                    String modeText;
                    if (menuIndex == 0) {
                        modeText = freeModeText;
                    } else {
                        modeText = storyModeText;
                    }
                    graphics.setColor(16777215);
                    graphics.drawString(modeText, scrollX, textRow, 0);
                    scrollX -= 2;
                    if (scrollX + modeText.length() * smallFont.charWidth('国') < -20) {
                        scrollX = screenWidth;
                    }
                    int swordX = (screenWidth - menuBack.getWidth()) / 2 - swordImage.getWidth() - 2;
                    graphics.setClip(swordX, screenHeight - 30 + 6, swordImage.getWidth(), swordImage.getHeight() / 3);
                    graphics.drawImage(swordImage, swordX,
                            screenHeight - 30 + 6 - frameCount % 9 / 3 * (swordImage.getHeight() / 3), 20);
                    graphics.setClip(screenWidth - swordX - swordImage.getWidth(), screenHeight - 30 + 6,
                            swordImage.getWidth(), swordImage.getHeight() / 3);
                    drawMirrored(graphics, swordImage, screenWidth - swordX - swordImage.getWidth(),
                            screenHeight - 30 + 6 - frameCount % 9 / 3 * (swordImage.getHeight() / 3), 20);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(menuBack, screenWidth >> 1, screenHeight - 30, 17);
                    graphics.drawImage(menuItems[menuIndex], screenWidth >> 1, screenHeight - 30 + 7, 17);
                    break;
                }
            case 51:
                {
                    graphics.drawImage(background, 0, 0, 0);
                    graphics.drawImage(headImages[menuIndex], screenWidth >> 1, 63, 17);
                    String[] names = {"刘备", "董卓", "曹操", "夏侯渊", "关羽", "曹仁"};
                    int swordX = (screenWidth - 60) / 2 - swordImage.getWidth() - 2;
                    graphics.setClip(swordX, 157, swordImage.getWidth(), swordImage.getHeight() / 3);
                    graphics.drawImage(swordImage, swordX, 157 - frameCount % 9 / 3 * (swordImage.getHeight() / 3), 20);
                    graphics.setClip(screenWidth - swordX - swordImage.getWidth(), 157, swordImage.getWidth(),
                            swordImage.getHeight() / 3);
                    drawMirrored(graphics, swordImage, screenWidth - swordX - swordImage.getWidth(),
                            157 - frameCount % 9 / 3 * (swordImage.getHeight() / 3), 20);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(16777215);
                    graphics.drawString(names[menuIndex], screenWidth >> 1, 151, 17);
                    String intro = roleIntros[menuIndex];
                    graphics.setColor(16777215);
                    graphics.drawString(intro, scrollX, 121, 0);
                    scrollX -= 2;
                    if (scrollX + intro.length() * smallFont.charWidth('国') < -20) {
                        scrollX = screenWidth;
                    }
                    graphics.drawString("请选择角色", screenWidth / 2, screenHeight - 25, 17);
                    break;
                }
            case 52:
                {
                    graphics.drawImage(background, 0, 0, 0);
                    graphics.drawImage(headImages[menuIndex], screenWidth >> 1, 63, 17);
                    String[] names = {"刘备", "董卓", "曹操", "夏侯渊", "关羽", "曹仁"};
                    int swordX = (screenWidth - 60) / 2 - swordImage.getWidth() - 2;
                    graphics.setClip(swordX, 157, swordImage.getWidth(), swordImage.getHeight() / 3);
                    graphics.drawImage(swordImage, swordX, 157 - frameCount % 9 / 3 * (swordImage.getHeight() / 3), 20);
                    graphics.setClip(screenWidth - swordX - swordImage.getWidth(), 157, swordImage.getWidth(),
                            swordImage.getHeight() / 3);
                    drawMirrored(graphics, swordImage, screenWidth - swordX - swordImage.getWidth(),
                            157 - frameCount % 9 / 3 * (swordImage.getHeight() / 3), 20);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(16777215);
                    graphics.drawString(names[menuIndex], screenWidth >> 1, 151, 17);
                    String intro;
                    // Locked characters show a notice and no selection prompt.
                    if (unlockedLevel >= menuIndex) {
                        intro = roleIntros[menuIndex];
                    } else {
                        intro = "角色未开启";
                    }
                    graphics.setColor(16777215);
                    graphics.drawString(intro, scrollX, 121, 0);
                    scrollX -= 2;
                    if (scrollX + intro.length() * smallFont.charWidth('国') < -20) {
                        scrollX = screenWidth;
                    }
                    if (unlockedLevel >= menuIndex) {
                        graphics.drawString("请选择角色", screenWidth / 2, screenHeight - 25, 17);
                    }
                    break;
                }
            // Pause screen: slot 16 restores pausedState and restarts the music if sound is on.
            case 54:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(-1);
                graphics.drawString("暂停", 88, 94, 17);
                graphics.drawString("返回", 174, 206, 40);
                if (keyState[16] >= 1) {
                    if (soundOn) {
                        music.play();
                    }
                    state = pausedState;
                    clearKeys();
                }
                break;
            case 56:
                {
                    graphics.drawImage(background, 0, 0, 0);
                    graphics.setColor(16777215);
                    // names[unlockedLevel] is the character just unlocked.
                    graphics.drawString("突围成功!", screenWidth >> 1, screenHeight >> 1, 17);
                    String[] names = {"刘备", "董卓", "曹操", "夏侯渊", "关羽", "曹仁"};
                    graphics.drawString("角色" + names[unlockedLevel] + "已开启！", screenWidth >> 1,
                            (screenHeight >> 1) + 25, 17);
                    break;
                }
            case 98:
                // Sound question. Either answer loads the nine numbered logo images and moves to
                // the splash, state 200.
                if (bgImage == null) {
                    bgImage = loadImage("/bg.png");
                }
                if (bgImage != null) {
                    graphics.drawImage(bgImage, 0, 0, 20);
                }
                graphics.setColor(-1);
                graphics.drawString("是否开启音乐？", 88, 104, 17);
                graphics.drawString("是", 0, 208, 36);
                graphics.drawString("否", 176, 208, 40);
                if (keyState[15] >= 1) {
                    soundChoice = 1;
                    clearKeys();
                    logos = new Image[9];
                    for (int i = 0; i < logos.length; i++) {
                        logos[i] = loadImage("/" + (i + 1) + ".png");
                    }
                    state = 200;
                }
                if (keyState[16] >= 1) {
                    soundChoice = 0;
                    clearKeys();
                    logos = new Image[9];
                    for (int i = 0; i < logos.length; i++) {
                        logos[i] = loadImage("/" + (i + 1) + ".png");
                    }
                    state = 200;
                }
                break;
            case 100:
                graphics.drawImage(background, 0, 0, 20);
                graphics.setFont(smallFont);
                graphics.drawString("英雄榜", screenWidth / 2, 16, 17);
                graphics.setColor(255, 255, 255);
                for (int i = 0; i < rankScores.length; i++) {
                    graphics.drawString(Integer.toString(i + 1), 15, 30 + i * 15, 0);
                    graphics.drawString(rankNames[i], 40, 30 + i * 15, 0);
                    graphics.drawString(Integer.toString(rankScores[i]) + " 分", 125, 30 + i * 15, 0);
                }
                graphics.drawString("返回", screenWidth - 32, screenHeight - 22, 0);
                break;
            case 101:
                if (bgImage == null) {
                    bgImage = loadImage("/bg.png");
                }
                if (bgImage != null) {
                    graphics.drawImage(bgImage, 0, 0, 20);
                }
                if (soundOffImage == null) {
                    soundOffImage = loadImage("/soundOff3.png");
                }
                if (soundOffImage != null) {
                    graphics.drawImage(soundOffImage, 176 - soundOffImage.getWidth(), 208 - soundOffImage.getHeight(), 20);
                }
                graphics.setFont(smallFont);
                graphics.setColor(255, 255, 255);
                drawHeroList(graphics);
                break;
            case 103:
                drawShop(graphics);
                break;
            case 104:
                {
                    if (bgImage == null) {
                        bgImage = loadImage("/bg.png");
                    }
                    if (bgImage != null) {
                        graphics.drawImage(bgImage, 0, 0, 20);
                    }
                    if (soundOffImage == null) {
                        soundOffImage = loadImage("/soundOff3.png");
                    }
                    if (soundOffImage != null) {
                        graphics.drawImage(soundOffImage, 176 - soundOffImage.getWidth(),
                                208 - soundOffImage.getHeight(), 20);
                    }
                    graphics.setFont(smallFont);
                    graphics.setColor(16777215);
                    int height = largeFont.getHeight();
                    graphics.drawString("游戏帮助", screenWidth / 2, 1, 17);
                    graphics.setColor(16777215);
                    // Help text is clipped to the band from y 26 to y 182.
                    graphics.setClip(0, 26, screenWidth, screenHeight - 52);
                    for (int i = 0; i < textLines.length; i++) {
                        graphics.drawString(textLines[i], 2, textY + i * height, 0);
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    break;
                }
            case 105:
                background = null;
                graphics.drawImage(background, 0, 0, 20);
                graphics.drawImage(null, screenWidth - ((Image) null).getWidth() - 4,
                        screenHeight - ((Image) null).getHeight() - 3, 20);
                break;
            case 107:
                if (bgImage == null) {
                    bgImage = loadImage("/bg.png");
                }
                if (bgImage != null) {
                    graphics.drawImage(bgImage, 0, 0, 20);
                }
                if (soundOffImage == null) {
                    soundOffImage = loadImage("/soundOff3.png");
                }
                if (soundOffImage != null) {
                    graphics.drawImage(soundOffImage, 176 - soundOffImage.getWidth(), 208 - soundOffImage.getHeight(), 20);
                }
                graphics.setFont(smallFont);
                graphics.setColor(16777215);
                drawTextBlock(graphics, 176, 208, splitLines(publisherInfo, 156, smallFont, '\n'));
                break;
            case 108:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(background, 0, 0, 20);
                graphics.setColor(0);
                graphics.setFont(largeFont);
                graphics.setColor(16777215);
                graphics.drawString(shopTitle, screenWidth / 2, screenHeight / 2 - 25, 17);
                graphics.drawString("需要" + price + "分", screenWidth / 2, screenHeight / 2, 17);
                graphics.drawString("确定购买吗?", screenWidth / 2, screenHeight / 2 + 25, 17);
                graphics.drawString("确定", 0, screenHeight, 36);
                graphics.drawString("返回", screenWidth, screenHeight, 40);
                break;
            case 109:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(background, 0, 0, 20);
                graphics.setColor(16777215);
                graphics.setFont(largeFont);
                graphics.drawString("恭喜购买成功", screenWidth / 2, screenHeight / 2, 17);
                graphics.drawString("返回", screenWidth, screenHeight, 40);
                break;
            case 111:
                {
                    graphics.drawImage(background, 0, 0, 20);
                    graphics.setFont(smallFont);
                    int height = largeFont.getHeight();
                    graphics.setColor(255, 255, 255);
                    graphics.setClip(0, 0, screenWidth, screenHeight - 25);
                    for (int i = 0; i < textLines.length; i++) {
                        // Each line is centred and drawn with a black outline.
                        drawOutlinedString(graphics, textLines[i], screenWidth >> 1, textY + i * height, 17, 0, 16777215);
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    drawOutlinedString(graphics, "跳过", screenWidth, screenHeight, 40, 0, 16777215);
                    // Text rises 2 pixels per frame. Once the last line has passed above the top,
                    // the crawl counts as finished.
                    textY -= 2;
                    if (textY < -textLines.length * height) {
                        skipState = 2;
                    }
                    // The first wipe runs over the first 15 frames of the crawl. skipState 1 then
                    // leaves the text alone until it ends or is skipped.
                    if (skipState == 0 && drawWipe(graphics, true)) {
                        break;
                    }
                    if (skipState == 0) {
                        skipState = 1;
                    }
                    // The second wipe runs to its end before the mode select is loaded and shown.
                    if (skipState == 2 && !drawWipe(graphics, false)) {
                        skipState = 0;
                        loadResources(2);
                        scrollX = screenWidth;
                        menuIndex = 0;
                        state = 50;
                    }
                    break;
                }
            case 150:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(-1);
                drawCenteredText(graphics, 176, 208, splitLines("是否退出游戏\n并访问游戏频道？", 156, smallFont, '\n'));
                graphics.drawString("确定", 2, 203, 36);
                graphics.drawString("返回", 174, 203, 40);
                break;
            case 151:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(-1);
                graphics.drawString("是否退出？", 88, 104, 17);
                graphics.drawString("是", 5, 178, 0);
                graphics.drawString("否", 171, 178, 24);
                break;
            // Exit screen. The image is loaded on first use and centred vertically, and run()
            // handles the keys.
            case 152:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                if (exitImage == null) {
                    try {
                        exitImage = Image.createImage("/logo/exit.png");
                    } catch (Exception e) {
                    }
                }
                if (exitImage != null) {
                    graphics.drawImage(exitImage, 88, 208 - exitImage.getHeight() >> 1, 17);
                }
                graphics.setColor(-1);
                drawCenteredText(graphics, 176, 208,
                        splitLines("更多精彩游戏\n尽在游戏频道\nwap.portal.example", 156, smallFont, '\n'));
                graphics.drawString("确定", 2, 203, 36);
                graphics.drawString("退出", 174, 203, 40);
                break;
            // Return-to-menu prompt: slot 16 goes back to the pause menu. Slot 15 ends the
            // session: menu music, released images, then the hero list check below.
            case 153:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(-1);
                graphics.drawString("是否返回主菜单？", 88, 104, 17);
                graphics.drawString("是", 2, 206, 36);
                graphics.drawString("否", 174, 206, 40);
                if (keyState[16] >= 1) {
                    state = 7;
                }
                if (keyState[15] >= 1) {
                    music.close();
                    music = new MusicPlayer("/1.mid");
                    if (soundOn) {
                        music.play();
                    }
                    dealIndex = 0;
                    menuIndex = 0;
                    for (int i = 0; i < menuItems.length; i++) {
                        menuItems[i] = null;
                    }
                    cursorImage = null;
                    menuBack = null;
                    int rank = 0;
                    // find where the current score enters the hero list and shift lower entries down
                    while (rank < 5) {
                        // Equal scores stay above the new one. With [50, 40, 30, 20, 10] and a
                        // score of 35 the loop stops at rank 2, rows 2 and 3 move to 3 and 4, and
                        // the list becomes [50, 40, 35, 30, 20] with entry on row 2. A score below
                        // all five enters nothing.
                        if (heroScores[rank] >= score) {
                            rank++;
                            continue;
                        }
                        enteringName = true;
                        if (rank == 0) {
                            heroScores[4] = heroScores[3];
                            for (int i = 0; i < 3; i++) {
                                heroNames[i][4] = heroNames[i][3];
                            }
                            heroScores[3] = heroScores[2];
                            for (int i = 0; i < 3; i++) {
                                heroNames[i][3] = heroNames[i][2];
                            }
                            heroScores[2] = heroScores[1];
                            for (int i = 0; i < 3; i++) {
                                heroNames[i][2] = heroNames[i][1];
                            }
                            heroScores[1] = heroScores[0];
                            for (int i = 0; i < 3; i++) {
                                heroNames[i][1] = heroNames[i][0];
                            }
                        } else if (rank == 1) {
                            heroScores[4] = heroScores[3];
                            for (int i = 0; i < 3; i++) {
                                heroNames[i][4] = heroNames[i][3];
                            }
                            heroScores[3] = heroScores[2];
                            for (int i = 0; i < 3; i++) {
                                heroNames[i][3] = heroNames[i][2];
                            }
                            heroScores[2] = heroScores[1];
                            for (int i = 0; i < 3; i++) {
                                heroNames[i][2] = heroNames[i][1];
                            }
                        } else if (rank == 2) {
                            heroScores[4] = heroScores[3];
                            for (int i = 0; i < 3; i++) {
                                heroNames[i][4] = heroNames[i][3];
                            }
                            heroScores[3] = heroScores[2];
                            for (int i = 0; i < 3; i++) {
                                heroNames[i][3] = heroNames[i][2];
                            }
                        } else if (rank == 3) {
                            heroScores[4] = heroScores[3];
                            for (int i = 0; i < 3; i++) {
                                heroNames[i][4] = heroNames[i][3];
                            }
                        }
                        heroScores[rank] = score;
                        entryRow = rank;
                        break;
                    }
                    // A new hero entry opens name entry. Otherwise the item counts are written to
                    // "dizhu3" after the store is deleted, each record as loadRanks reads it, and
                    // the main menu returns.
                    if (enteringName) {
                        state = 101;
                    } else {
                        for (int i = 0; i < rankStore.scores.length; i++) {
                            rankStore.items[i] = itemCounts[i];
                        }
                        try {
                            RankStore.deleteStore();
                            rankStore.store = RecordStore.openRecordStore("dizhu3", true);
                            for (int i = 0; i < rankStore.scores.length; i++) {
                                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                DataOutputStream out = new DataOutputStream(bytes);
                                out.writeInt(rankStore.scores[i]);
                                out.writeUTF(rankStore.names[i]);
                                out.writeInt(rankStore.items[i]);
                                byte[] data = bytes.toByteArray();
                                rankStore.store.addRecord(data, 0, data.length);
                                bytes.close();
                                out.close();
                            }
                            rankStore.store.closeRecordStore();
                            rankStore.store = null;
                            System.gc();
                        } catch (Exception e) {
                            System.out.println(e.toString());
                            System.out.println("update1");
                        }
                        backToMenu();
                        state = 2;
                    }
                }
                clearKeys();
                break;
            case 154:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(-1);
                drawCenteredText(graphics, 176, 208, splitLines("是否退出游戏\n并访问游戏频道？", 156, smallFont, '\n'));
                graphics.drawString("确定", 2, 203, 36);
                graphics.drawString("退出", 174, 203, 40);
                break;
            // Splash: after 5 frames the prompt blinks, and any slot at 1 drops the logos and
            // starts the startup load in state 0.
            case 200:
                switch (splashState) {
                    case 1:
                        splashTicks++;
                        graphics.drawImage(coverImage, 0, 0, 0);
                        graphics.setColor(16777215);
                        if (splashTicks > 5) {
                            if (splashTicks % 10 > 4) {
                                graphics.drawString("按任意键继续...", screenWidth >> 1, screenHeight - 35, 17);
                            }
                            boolean pressed = false;
                            for (int i = 0; i < keyState.length; i++) {
                                if (keyState[i] == 1) {
                                    pressed = true;
                                    break;
                                }
                            }
                            if (pressed) {
                                clearKeys();
                                logos = null;
                                System.gc();
                                state = 0;
                            }
                        }
                        // This case draws the outer frame and returns itself, skipping the shared
                        // ending below.
                        graphics.translate(-72, -16);
                        graphics.setClip(0, 0, 320, 240);
                        graphics.drawImage(frameImage, 0, 0, 20);
                        return;
                    default:
                        graphics.translate(-72, -16);
                        graphics.setClip(0, 0, 320, 240);
                        graphics.drawImage(frameImage, 0, 0, 20);
                        return;
                }
            default:
                break;
        }
        graphics.translate(-72, -16);
        graphics.setClip(0, 0, 320, 240);
        graphics.drawImage(frameImage, 0, 0, 20);
    }

    /**
     * Each call starts another thread running run() on the same fields.
     */
    public final void start() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * bidHighlight holds four cells side by side, one per bid choice, and only the cell for
     * cursorIndex is clipped in. The bar is centred under the portrait on the assumption that it
     * is 100 pixels wide.
     */
    private void drawBidBar(Graphics graphics) {
        Image player = playerImages[selectedPlayer];
        int width = player.getWidth();
        int height = player.getHeight();
        String[] bids = {"3分", "2分", "1分", "不叫"};
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(bidBarImage, tableX + (width - 100) / 2, tableY + height, 20);
        for (int i = 0; i < bids.length + 1; i++) {
            if (i == cursorIndex) {
                graphics.setClip(tableX + (width - 100) / 2 + bidHighlight.getWidth() / 4 * i + 2, tableY + height + 5,
                        bidHighlight.getWidth() / 4, bidHighlight.getHeight());
                graphics.drawImage(bidHighlight, tableX + (width - 100) / 2 + 2, tableY + height + 5, 20);
            }
        }
    }

    /**
     * Draws the text four times in black, offset one pixel in each direction, then once in color
     * on top, which gives a one-pixel black edge.
     */
    private static void drawOutlinedString(Graphics graphics, String text, int x, int y, int anchor, int outline,
            int color) {
        graphics.setColor(0);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Draws the speech box: a 65-pixel portrait frame on the left with the speaker's name, and a
     * frame to its right with the text. A '|' in the text forces a line break, lines wrap at
     * screenWidth - 80 = 96 pixels, and the result replaces textLines.
     */
    private void drawSpeech(Graphics graphics, int speaker, String text) {
        drawFrame(graphics, 65, 0, screenWidth - 65, 85);
        drawFrame(graphics, 0, 0, 65, 85);
        String[] names = {"刘备", "董卓", "曹操", "夏侯渊", "关羽", "曹仁"};
        graphics.setColor(16777215);
        graphics.drawString(names[speaker], 32, 20, 17);
        textLines = splitLines(text, screenWidth - 80, largeFont, '|');
        textTimer--;
        graphics.setColor(16777215);
        for (int i = 0; i < textLines.length; i++) {
            graphics.drawString(textLines[i], 72, 5 + i * lineHeight, 0);
        }
    }

    /**
     * Nested rectangles are inset 1 pixel each. The corner image goes on all four corners: as is
     * top-left, mirrored top-right, rotated 270 bottom-left and rotated 180 bottom-right.
     */
    private void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        graphics.setFont(smallFont);
        graphics.setColor(5905701);
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(9211788);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(0);
        graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        graphics.setColor(5923423);
        graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
        graphics.setColor(5905701);
        graphics.fillRect(x + 4, y + 4, width - 8, height - 8);
        graphics.drawImage(cornerImage, x, y, 0);
        drawMirrored(graphics, cornerImage, x + width, y, 24);
        graphics.drawRegion(cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), Sprite.TRANS_ROT270,
                x, y + height, 36);
        graphics.drawRegion(cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), Sprite.TRANS_ROT180,
                x + width, y + height, 40);
    }

    /**
     * Draws the image flipped left to right at the given anchor. It draws the right-hand swords
     * and the top-right frame corner.
     */
    private static void drawMirrored(Graphics graphics, Image image, int x, int y, int anchor) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
    }

    // normalizes device key codes to the directional, soft key and keypad codes used by the game
    private int mapKey(int code) {
        // Works from the absolute code, so for example -6 and 6 reach the soft key table below
        // alike.
        keyCode = Math.abs(code);
        int raw = keyCode;
        try {
            // Canvas game actions UP, LEFT, RIGHT and DOWN become -1, -3, -4 and -2. Other codes
            // keep their absolute value, and an exception from getGameAction for an unknown code
            // is ignored.
            switch (getGameAction(code)) {
                case UP:
                    keyCode = -1;
                    break;
                case LEFT:
                    keyCode = -3;
                    break;
                case RIGHT:
                    keyCode = -4;
                    break;
                case DOWN:
                    keyCode = -2;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
        // Soft key codes: 5, 8 and 20 become -5 (select), 6 and 21 become -6, and 7 and 22 become
        // -7. keyPressed turns these into slots 4, 15 and 16.
        switch (keyCode) {
            case 5:
            case 8:
            case 20:
                keyCode = -5;
                break;
            case 6:
            case 21:
                keyCode = -6;
                break;
            case 7:
            case 22:
                keyCode = -7;
                break;
            default:
                break;
        }
        // The keypad checks use the raw code, so a keypad key replaces any direction found above,
        // and each key also accepts one other code. keyPressed maps, for example, KEY_NUM2 and -1 to the
        // same slot, so the replacement changes nothing for 2, 4, 5, 6 and 8.
        switch (raw) {
            case KEY_POUND:
            case 106:
                keyCode = KEY_POUND;
                break;
            case KEY_STAR:
            case 117:
                keyCode = KEY_STAR;
                break;
            case KEY_NUM0:
            case 109:
                keyCode = KEY_NUM0;
                break;
            case KEY_NUM1:
            case 114:
                keyCode = KEY_NUM1;
                break;
            case KEY_NUM2:
            case 116:
                keyCode = KEY_NUM2;
                break;
            case KEY_NUM3:
            case 121:
                keyCode = KEY_NUM3;
                break;
            case KEY_NUM4:
            case 102:
                keyCode = KEY_NUM4;
                break;
            case KEY_NUM5:
            case 103:
                keyCode = KEY_NUM5;
                break;
            case KEY_NUM6:
            case 104:
                keyCode = KEY_NUM6;
                break;
            case KEY_NUM7:
            case 118:
                keyCode = KEY_NUM7;
                break;
            case KEY_NUM8:
            case 98:
                keyCode = KEY_NUM8;
                break;
            case KEY_NUM9:
            case 110:
                keyCode = KEY_NUM9;
                break;
            default:
                break;
        }
        return keyCode;
    }

    /**
     * Marks one keyState slot as pressed; unknown codes do nothing. Directions share slots 0 to 4
     * with their keypad keys, while 0, 1, 3, 7, 9, # and * get slots 5, 8, 6, 9, 7, 17 and 18.
     */
    public final void keyPressed(int code) {
        int mapped = mapKey(code);
        int slot = -1;
        switch (mapped) {
            case -7:
                slot = 16;
                break;
            case -6:
                slot = 15;
                break;
            case -5:
            case KEY_NUM5:
                slot = 4;
                break;
            case -4:
            case KEY_NUM6:
                slot = 3;
                break;
            case -3:
            case KEY_NUM4:
                slot = 2;
                break;
            case -2:
            case KEY_NUM8:
                slot = 1;
                break;
            case -1:
            case KEY_NUM2:
                slot = 0;
                break;
            case KEY_POUND:
                slot = 17;
                break;
            case KEY_STAR:
                slot = 18;
                break;
            case KEY_NUM0:
                slot = 5;
                break;
            case KEY_NUM1:
                slot = 8;
                break;
            case KEY_NUM3:
                slot = 6;
                break;
            case KEY_NUM7:
                slot = 9;
                break;
            case KEY_NUM9:
                slot = 7;
                break;
            default:
                break;
        }
        if (slot != -1) {
            keyState[slot] = 1;
        }
    }

    /**
     * Resets every seat and the round bookkeeping, has CardLogic shuffle and set up the hands,
     * then enters state 3 at phase 8. An exception is printed and skips the resets after it.
     * scrollX, the bomb counter, is reset in either case.
     */
    private void newRound() {
        try {
            for (int i = 0; i < 3; i++) {
                seats[i].handCards.removeAllElements();
                seats[i].handValues.removeAllElements();
                for (int j = 0; j < seats[i].cardGroups.length; j++) {
                    seats[i].cardGroups[j] = new Vector();
                }
                for (int j = 0; j < seats[i].splitGroups.length; j++) {
                    seats[i].splitGroups[j] = new Vector();
                }
                for (int j = 0; j < seats[i].comboGroups.length; j++) {
                    seats[i].comboGroups[j] = new Vector();
                }
                for (int j = 0; j < seats[i].followGroups.length; j++) {
                    seats[i].followGroups[j] = new Vector();
                }
                seats[i].selected.removeAllElements();
                seats[i].playedCards.removeAllElements();
                seats[i].playedValues.removeAllElements();
                seats[i].hintCards.removeAllElements();
                seats[i].bid = -1;
                // A cursor of 17 starts on the last card of a 17-card hand.
                seats[i].cursor = 17;
            }
            // A card used in the previous round does not carry over.
            activeItem = -1;
            CardLogic.shuffleDeck();
            CardLogic.prepareSeat(1);
            CardLogic.prepareSeat(2);
            CardLogic.arrangeHand(seats[0]);
            resultIndex = 0;
            landlordSeat = -1;
            currentSeat = -1;
            lastSeat = -1;
            // Bidding starts on the 3-point choice.
            cursorIndex = 0;
            lastHand = new Hand(0, 0, 0);
            winnerSeat = -1;
            bidLevel = 0;
            multiplier = 1;
            state = 3;
            phase = 8;
        } catch (Exception e) {
            e.printStackTrace();
        }
        scrollX = 0;
    }

    /**
     * Looks up a slot much like keyPressed, but with its own table, and only uses it to decide
     * whether to clear. Releasing any known key clears every slot, so a press still held on
     * another key is dropped too.
     */
    public final void keyReleased(int code) {
        int mapped = mapKey(code);
        int slot = -1;
        switch (mapped) {
            case -7:
                slot = 15;
                break;
            case -6:
                slot = 16;
                break;
            case -5:
                slot = 4;
                break;
            case -4:
                slot = 3;
                break;
            case -3:
                slot = 2;
                break;
            case -2:
                slot = 1;
                break;
            case -1:
                slot = 0;
                break;
            case KEY_POUND:
                slot = 17;
                break;
            case KEY_STAR:
                slot = 18;
                break;
            case KEY_NUM0:
                slot = 5;
                break;
            case KEY_NUM1:
                slot = 8;
                break;
            case KEY_NUM2:
                slot = 10;
                break;
            case KEY_NUM3:
                slot = 6;
                break;
            case KEY_NUM4:
                slot = 12;
                break;
            case KEY_NUM5:
                slot = 14;
                break;
            case KEY_NUM6:
                slot = 13;
                break;
            case KEY_NUM7:
                slot = 9;
                break;
            case KEY_NUM8:
                slot = 11;
                break;
            case KEY_NUM9:
                slot = 7;
                break;
            default:
                break;
        }
        if (slot != -1) {
            clearKeys();
        }
    }

    /**
     * Zeroes all 19 slots of both arrays. It is static, so code without the canvas instance can
     * call it.
     */
    static void clearKeys() {
        for (int i = 0; i < 19; i++) {
            keyState[i] = 0;
            keyPrevious[i] = 0;
        }
    }

    /**
     * Returns a 2x2 blank mutable image when loading fails, after printing the stack trace, so
     * callers can draw and measure the result without null checks.
     */
    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            e.printStackTrace();
            return Image.createImage(2, 2);
        }
    }

    /**
     * When the canvas is hidden, the current state is kept in pausedState and the pause screen
     * (54) takes over, with music paused if it was on. Being hidden again while paused keeps the
     * first saved state.
     */
    protected final void hideNotify() {
        if (state != 54) {
            pausedState = state;
            state = 54;
            if (soundOn) {
                music.pause();
            }
        }
    }

    /**
     * Draws the shop: a description frame at the top and nine item rows from y 80 at 20-pixel
     * steps. The selected row is white and the rest grey, with the animated cursor beside the
     * selected row.
     */
    private void drawShop(Graphics graphics) {
        drawFrame(graphics, 0, 0, screenWidth, 73);
        graphics.setColor(16777215);
        graphics.setFont(smallFont);
        for (int i = 0; i < itemNames.length; i++) {
            if (i == shopIndex) {
                graphics.setFont(smallFont);
                graphics.drawString(itemNames[i], 71, shopTopY + i * shopRowHeight, 20);
                graphics.drawImage(itemIcons[i], 41, shopTopY + i * shopRowHeight, 20);
                graphics.setFont(smallFont);
                String text = itemDescriptions[i];
                // Uses the same test as the purchase block in update's shop state: an active
                // multi-round item confirmed more than once shows a notice instead of its
                // description.
                if (i > 2 && i < 6 && (itemCounts[3] > 0 && itemUsed[3] > 1 && shopIndex == 3
                        || itemCounts[4] > 0 && itemUsed[4] > 1 && shopIndex == 4
                        || itemCounts[5] > 0 && itemUsed[5] > 1 && shopIndex == 5)) {
                    text = "当前此神器已在使用中，不能重复购买！";
                }
                // Descriptions wrap at about 200 pixels and go into the top frame, one lineHeight
                // apart.
                Vector lines = wrapText(text, largeFont, 200, "");
                for (int j = 0; j < lines.size(); j++) {
                    graphics.drawString((String) lines.elementAt(j), 10, 3 + lineHeight * j, 20);
                }
            }
        }
        graphics.setFont(smallFont);
        for (int i = 0; i < itemNames.length; i++) {
            if (i != shopIndex) {
                graphics.setColor(10197915);
                graphics.drawString(itemNames[i], 71, shopTopY + i * shopRowHeight, 20);
                graphics.drawImage(itemIcons[i], 41, shopTopY + i * shopRowHeight, 20);
            }
        }
        graphics.setFont(smallFont);
        // The cursor is one third-width cell of its three-frame strip, animated by frameCount like
        // the menu swords.
        graphics.setClip(131, 85 + 20 * shopCursor, cursorImage.getWidth() / 3, cursorImage.getHeight());
        graphics.drawImage(cursorImage, 131 - frameCount % 9 / 3 * (cursorImage.getWidth() / 3),
                85 + shopRowHeight * shopCursor, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.drawString("确定", 5, screenHeight - 20, 0);
        graphics.drawString("返回", screenWidth - 5, screenHeight - 20, 24);
    }

    /**
     * Draws four label rows, each one plate height plus 5 pixels apart, with the block placed as
     * if it had five rows. The cursor sits right of the plate in row subMenuIndex.
     */
    private void drawPauseMenu(Graphics graphics) {
        graphics.drawImage(background, 0, 0, 20);
        int rowHeight = 5 + menuBack.getHeight();
        int top = (screenHeight - rowHeight * 5) / 2;
        for (int i = 0; i < 4; i++) {
            graphics.drawImage(menuBack, screenWidth >> 1, top + i * rowHeight, 17);
            graphics.drawImage(menuItems[i], screenWidth >> 1, top + 6 + i * rowHeight, 17);
        }
        graphics.setClip(screenWidth - (screenWidth - menuBack.getWidth()) / 2 + 10, top + subMenuIndex * rowHeight + 5,
                cursorImage.getWidth() / 3, cursorImage.getHeight());
        graphics.drawImage(cursorImage,
                screenWidth - (screenWidth - menuBack.getWidth()) / 2 + 10
                        - frameCount % 9 / 3 * (cursorImage.getWidth() / 3),
                top + subMenuIndex * rowHeight + 5, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Lists the three cards with their counts inside a 90-pixel frame. The selected card gets the
     * bright colour, the cursor, a use label while any are left, and its help text wrapped below
     * the frame into textLines.
     */
    private void drawItemMenu(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setFont(smallFont);
        drawFrame(graphics, 0, 0, screenWidth, 90);
        graphics.setColor(251, 239, 176);
        for (int i = 0; i < itemNamesShort.length; i++) {
            if (i == itemIndex) {
                graphics.drawString(itemNamesShort[i], 43, 18 + i * 20, 20);
                graphics.drawString(Integer.toString(itemCounts[i]), 158, 18 + i * 20, 20);
                graphics.drawImage(itemIcons[i], 18, 18 + i * 20, 20);
                graphics.setClip(145, 25 + 20 * itemIndex, 20, 20);
                // The item menu cursor uses 20-pixel cells of the cursor strip.
                graphics.drawImage(cursorImage, 145 - frameCount % 9 / 3 * 20, 25 + shopRowHeight * itemIndex, 20);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (itemCounts[i] > 0) {
                    graphics.setColor(194, 192, 184);
                    graphics.drawString("使用", 0, screenHeight, 36);
                    graphics.setColor(251, 239, 176);
                }
                graphics.setFont(smallFont);
                textLines = splitLines(itemHelp[i], screenWidth - 16, largeFont, '\n');
                for (int j = 0; j < textLines.length; j++) {
                    graphics.drawString(textLines[j], 2, 98 + j * lineHeight, 0);
                }
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < itemNamesShort.length; i++) {
            if (i != itemIndex) {
                graphics.setColor(194, 192, 184);
                graphics.drawString(itemNamesShort[i], 43, 18 + i * 20, 20);
                graphics.drawString(Integer.toString(itemCounts[i]), 158, 18 + i * 20, 20);
                graphics.drawImage(itemIcons[i], 18, 18 + i * 20, 20);
            }
        }
        graphics.drawString("返回", screenWidth, screenHeight, 40);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Pause menu input: up or left and down or right move over four entries with wrap, and slot 16
     * resumes at savedPhase. Confirm picks resume, which also frees the menu images, help or
     * sound, both returning to state 7, or the return-to-menu prompt 153.
     */
    private void updatePauseMenu() {
        if (keyState[0] < 1 && keyState[2] < 1) {
            if (keyState[1] >= 1 || keyState[3] >= 1) {
                subMenuIndex++;
                clearKeys();
            }
        } else {
            subMenuIndex--;
            clearKeys();
        }
        subMenuIndex = subMenuIndex < 0 ? 3 : subMenuIndex;
        subMenuIndex = subMenuIndex > 3 ? 0 : subMenuIndex;
        if (keyState[16] >= 1) {
            state = 3;
            phase = savedPhase;
        }
        if (keyState[4] >= 1 || keyState[15] >= 1) {
            keyLatch = false;
            switch (subMenuIndex) {
                case 0:
                    for (int i = 0; i < menuItems.length; i++) {
                        menuItems[i] = null;
                    }
                    cursorImage = null;
                    menuBack = null;
                    state = 3;
                    phase = savedPhase;
                    break;
                case 1:
                    textLines = splitLines("左软键：游戏菜单；右软键：游戏暂停\n[游戏玩法]\n该游戏由三人玩一副牌,地主为一方,其余两家为另一方,双方对战,先出完手中牌的一方胜.每轮都由玩家先叫分,每人只能叫一次,叫牌时可以叫1分,2分3分不叫.\n[按键控制]\n方向键左/右或者4/6键：选择要出的牌\n方向键上/2键：抽出选定的牌\n方向键下/8键：放回选定的牌\n中间键（数字键5）：出牌",
                            screenWidth - 5, largeFont, '\n');
                    textY = 26;
                    returnState = 7;
                    state = 104;
                    break;
                case 2:
                    returnState = 7;
                    state = 10;
                    break;
                case 3:
                    state = 153;
                    break;
                default:
                    break;
            }
        }
        clearKeys();
    }

    // wraps text into lines about 200 pixels wide, preferring to break after one of breakChars
    private static Vector wrapText(String text, Font font, int width, String breakChars) {
        Vector lines = new Vector();
        String rest = text;
        int guess = 1;
        try {
            while (!rest.equals("")) {
                int end;
                // A newline ends the line when the text before it, less its last character, is
                // under 200 pixels; otherwise the width search runs.
                if ((end = rest.indexOf("\n")) > 0 && font.stringWidth(rest.substring(0, end - 1)) >= 200) {
                    end = -1;
                }
                search: {
                    if (end == -1) {
                        // The width search starts from the last line's length. It grows end while
                        // one more character still fits in 200 pixels, or shrinks it while the
                        // prefix is too wide, and stops at the end of the text.
                        if (guess > rest.length()) {
                            end = rest.length();
                        } else {
                            end = guess;
                            int step = font.stringWidth(rest.substring(0, end)) > 200 ? -1 : 1;
                            if (end < rest.length()) {
                                while ((font.stringWidth(rest.substring(0, end)) > 200
                                        || font.stringWidth(rest.substring(0, end + 1)) <= 200)
                                        && (end += step) != rest.length()) {
                                }
                            }
                        }
                        // With break characters, the cut moves back to just after the last one; if
                        // none is found, the width cut stands.
                        if (!breakChars.equals("")) {
                            int fallback = end;
                            if (end < rest.length()) {
                                do {
                                    if (breakChars.indexOf(rest.substring(end - 1, end)) != -1) {
                                        break search;
                                    }
                                } while (--end != 0);
                                end = fallback;
                            }
                        }
                    }
                }
                guess = end;
                lines.addElement(rest.substring(0, end));
                if (end == rest.length()) {
                    rest = "";
                    continue;
                }
                // A newline right after the cut is dropped so the next line does not start with
                // it.
                if ((rest = rest.substring(end)).substring(0, 1).equals("\n")) {
                    rest = rest.substring(1);
                }
            }
        } catch (Exception e) {
            // A failure ends wrapping with the lines found so far.
            System.out.println("getSubsection:" + e);
        }
        return lines;
    }
}
