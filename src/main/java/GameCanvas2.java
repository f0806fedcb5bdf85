/*
 * Runs a falling-block game on its own thread. run() first shows splash and title images and loads
 * resources, then repeats a paced loop that polls keys, calls updateGame while play input is
 * enabled, repaints and measures the frame time. The board is a byte grid, boardCells, with row 0
 * at the bottom. Each cell also has a Mover that carries its drawn position for the row-clear
 * animations, and pieces come from shapeData through the four-entry pieceQueue. The phase field
 * drives play, with nextPhase chaining animations, particles, popups and score entry. Settings,
 * high scores and a per-mode game snapshot go through GameUtils record calls, and MenuController
 * draws menus and popups.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends GameCanvas implements Runnable {
    int screenHeight;
    int pauseKeyCode;
    static String siteUrl;
    /**
     * Read once when the canvas is constructed; all layout math uses this cached value rather than
     * asking the canvas again.
     */
    int screenWidth = getWidth();
    /**
     * Four rows of three image numbers filled by initSkinTable; pickSkins picks two entries and
     * loadSkin loads the images named "u" plus each number into slots 0 and 1.
     */
    int[][] skinTable;
    /**
     * Flash cycles left for the celebration skins: pickSkins sets it to the clear size (at least
     * 1) plus one, and updateGame subtracts one every seven skin frames, ending bonusActive at
     * zero.
     */
    int comboCount;
    /**
     * While true, computeLayout leaves the side panels hidden so tickAnimation slides them in;
     * when false they are placed fully at once and sliding starts at stage 4.
     */
    static boolean compactLayout;
    /**
     * Latches the pound key in menus so one press sends renderer.handleKey(1) once;
     * resetInputFlags clears it when no key is held.
     */
    boolean hashPressed;
    /**
     * Width of the bottom banner revealed so far; tickAnimation stage 0 grows it by 5 until it
     * equals panelWidth.
     */
    int leftPanelWidth;
    /**
     * Screen y of the lower edge of the preview area, computed by computeLayout from the stacked
     * stat rows; it is also the bottom clip for previews on small screens.
     */
    int panelBottom;
    /**
     * Set by startModeFromMenu, startModeRecord and by stepLineClear on a new best level; while it
     * is clear in mission mode, saveGame only writes when the level beats bestLevel.
     */
    boolean newRecordFlag;
    int cellHeight;
    int cellWidth;
    /**
     * With rightArmed, tracks the key sequence handleKeys watches on menu screen 7: pound arms
     * this flag, then 2 arms rightArmed, then 5 sets cheatUnlocked.
     */
    boolean leftArmed;
    boolean rightArmed;
    /**
     * Enables the level and score keys 3, 7 and 9 during play and stops stepLineClear and saveGame
     * from raising bestLevel.
     */
    static boolean cheatUnlocked;
    /**
     * Condition of the loops in run; once false, run leaves the loop, saves settings and exits the
     * application.
     */
    boolean running;
    /**
     * Mission goals still open: line1Count to line4Count are how many single, double, triple and
     * four-row clears remain, shown as X1 to X4 in the mission panel.
     */
    private int line4Count;
    private int line1Count;
    /**
     * Rows to clear before the next level in modes 0 and 2, from calcDropDelay; stepFall compares
     * modeTimer with it.
     */
    private int dropDelay;
    private int bonusCount;
    private int line3Count;
    private int line2Count;
    public static boolean debugFlag;
    int tickCounter;
    /**
     * Latches the down key so a press starts fastDrop only once; resetInputFlags clears it when
     * the key is released.
     */
    boolean pausedLock;
    /**
     * The falling piece and its shadow are drawn only while this is set; updateGame clears it when
     * a landing leaves phase 0.
     */
    boolean needsRedraw;
    boolean loadedImages;
    /**
     * renderGame runs from paint only while this is set, so the board stays hidden until a round
     * is started.
     */
    boolean startPending;
    boolean backgroundsOn;
    boolean showBonus;
    boolean inMenu;
    /**
     * Whether the animated skin tiles and bottom banner are drawn; turned off for screens narrower
     * than 176 pixels, when the first banner or a skin image fails to load, or when computeLayout
     * finds too little height.
     */
    boolean useImages;
    /**
     * Gates the drop shadow: set when play resumes after the row-settle animation, the particles
     * or a start without intro, and cleared while effects run.
     */
    boolean animating;
    /**
     * When false, paint draws the board behind an open menu if a round is pending.
     */
    boolean canContinue;
    /**
     * Soft drop: while set, updateGame moves the piece half a cell every frame instead of waiting
     * for dropLimit.
     */
    boolean fastDrop;
    /**
     * Board height in cells, the visible rows plus five, as computed by allocBoard; colCount is
     * always 10.
     */
    int rowCount;
    int colCount;
    /**
     * Screen x of column 0 and screen y of the top of board row 0; board rows count upward, so
     * something at pixel height h is drawn at boardY - h.
     */
    int boardX;
    int boardY;
    /**
     * 4x4 cells of the falling piece, row 0 at the top; a value above 0 is filled and the value 2
     * marks the pivot used for placement and rotation.
     */
    int[][] pieceShape;
    /**
     * Column and row of the pivot cell inside the shape, as found by computeBounds; pieceCol and
     * pieceRow hold the pivot's board position.
     */
    int pieceOffsetX;
    int pieceOffsetY;
    /**
     * Pixels per drop step, half a cell, so each tryDrop moves the piece half a row.
     */
    int dropStep;
    int pieceCol;
    int pieceRow;
    /**
     * Index 0 is the falling piece; indexes 1 to 3 are the upcoming pieces shown as previews.
     */
    int[] pieceQueue;
    /**
     * Latches the rotate keys 5 and 2 so a held key rotates only once; spawnNextPiece and
     * resetInputFlags clear it.
     */
    boolean softDropLock;
    /**
     * Preview shapes for pieceQueue 1 to 3, each with its pivot column and row copied from
     * computeBounds right after it is loaded.
     */
    int[][] nextShapeA;
    int[][] nextShapeB;
    int shapeBX;
    int shapeBY;
    int[][] nextShapeC;
    int shapeCX;
    int shapeCY;
    int shapeAX;
    int shapeAY;
    /**
     * Shifts the previews by half a cell: -1 for screens wider than 130 and narrower than 240
     * pixels, otherwise 1.
     */
    int previewShift;
    int[][] rotatedTemp;
    /**
     * Height in pixels of the pivot cell's bottom above the board bottom; pieceRow is derived from
     * it by dividing by cellSize.
     */
    int pieceY;
    /**
     * One entry per filled column of the piece, at most four, ending as that column's landing row
     * from updateShadow; shadowCount entries are valid and the first lies at board column
     * shadowStartCol.
     */
    int[] shadowRows;
    int shadowCount;
    int shadowStartCol;
    /**
     * Side length of every shape matrix, set to 4 by configureMode before any shape is loaded.
     */
    int pieceSize;
    /**
     * First row and first column of the shape that hold a filled cell; the collision, placement
     * and drawing loops start there.
     */
    int minCol;
    int minRow;
    /**
     * Pixels the previews move per animation tick; non-zero only while the queue slides after a
     * landing, and the extra preview is drawn only then.
     */
    int slideSpeed;
    int[][] rotatedShape;
    /**
     * Distance the previews have slid so far; it is added to each slotY when they are drawn.
     */
    int slideOffset;
    /**
     * Tile column used to draw each shape, assigned in a cycle by loadShapes and restarted from a
     * random tile by loadLevel.
     */
    int[] colorIndex;
    int shapeCount;
    /**
     * Four rows of up to 100 bytes; shape k occupies columns k*4 to k*4+3, so there is room for 25
     * shapes.
     */
    byte[][] shapeData;
    /**
     * Slide-in amount subtracted from the preview x position; grows in tickAnimation stage 3.
     */
    int infoSide;
    /**
     * Screen y of the three preview slots, set by computeLayout; slot 0 holds the next piece and
     * the later slots lie above it.
     */
    int[] slotY;
    boolean keyWasDown;
    /**
     * Four colours for drawDashedLine, taken from two pixels of the frame image and two blends
     * between them.
     */
    int[] palette;
    BitmapFont fontHelper;
    /**
     * 1 when setNormalDifficulty gets true, 0 otherwise; 0 doubles line scores, trims dropDelay by
     * a tenth and changes mission goals and speeds.
     */
    byte difficulty;
    static boolean shadowOn;
    /**
     * Mode and row of the high-score entry whose name was last entered, so currentName can offer
     * it again; insertScore moves the row along when entries shift.
     */
    byte lastNameMode;
    byte lastNameRow;
    byte themeIndex;
    int level;
    /**
     * Per-mode game snapshot: colCount*rowCount cell bytes, a 2-byte score, then level, the four
     * line goals, bonusCount, rowsCounter and fallSpeed as single bytes, then a 2-byte play time
     * and 2-byte total rows.
     */
    byte[] saveBytes;
    int nextPhase;
    boolean pausedFlag;
    /**
     * Phase that was current when a landing started the preview slide; spawnNextPiece restores it
     * once the slide ends.
     */
    int savedPhase;
    int insertRow;
    /**
     * Play switch: while set, run calls updateGame and handleKeys sends keys to the piece; it is
     * cleared whenever a menu or popup takes over.
     */
    boolean inputGate;
    /**
     * Per mode, set to 1 once saveGame has written a snapshot; stored with the settings.
     */
    public int[] savedGames;
    int scoreValue;
    /**
     * Settings record of 827 bytes: eight setting bytes, three best levels, three saved-game
     * flags, then from offset 49 the 3x25 two-byte scores and the 3x25x8 one-byte name characters.
     */
    byte[] saveBuffer;
    /**
     * Highest level reached per mode; resetGameState sets each to -1.
     */
    byte[] bestLevel;
    static boolean soundOn;
    /**
     * Automatic drop interval: updateGame waits fallSpeed*20 ms of elapsed time between drop
     * steps, so 20 gives 400 ms.
     */
    int fallSpeed;
    /**
     * State of the play state machine in updateGame; nextPhase holds the state to enter after an
     * animation or effect finishes.
     */
    int phase;
    char[][][] nameBuffer;
    int[][] scoreTable;
    int playTime;
    /**
     * Sleeps used by the loading flash in renderGame: flashDelayLong after each of the ten bar
     * frames, flashDelay once at the end.
     */
    static int flashDelayLong;
    static int flashDelay;
    int totalRows;
    /**
     * 0 and 2 are the endless modes (2 uses its own shape file and piece rules), 1 is the mission
     * mode with levels from a file.
     */
    int gameMode;
    static boolean vibrationOn;
    /**
     * How many pixels the panel image is wider than the room beside the board; text x positions
     * are pulled left by this amount.
     */
    int panelOverflow;
    /**
     * Height of the top banner tile beyond two and a half text lines; the level text is pushed
     * down by it.
     */
    int panelSlack;
    /**
     * Six ints per image slot: [0] and [1] give the tile size used as the clip box, [2] and [3]
     * the offsets subtracted by drawTileAt and drawTileOffset, and [4] and [5] are set before
     * GameUtils.normalizeSize runs.
     */
    int[][] layoutSizes;
    Image[] images;
    /**
     * Space above each stat row; computeLayout halves it for mission mode on small screens under
     * 160 pixels high.
     */
    int topMargin;
    /**
     * Startup wait for tickAnimation: it accumulates elapsed time until it reaches 150 ms, after
     * which tickAnimation works on every call.
     */
    int idleTimer;
    int gapHeight;
    /**
     * Stages 0 to 3 slide in the bottom banner, top panel, stat rows and previews one by one; 4
     * starts the intro phase; 5 handles the preview slide after each landing.
     */
    int slideStage;
    boolean hasThemes;
    boolean nameEntryActive;
    int infoLeft;
    /**
     * keyTapped marks star, pause and 0 presses, which run fires once; keyHeld marks the other
     * keys, which repeat while held.
     */
    boolean keyTapped;
    boolean keyHeld;
    /**
     * lastKey is the key after keyPressed maps arrow and soft keys to digits; lastKeyCode keeps
     * the raw code for the screen 7 sequence.
     */
    int lastKey;
    int lastKeyCode;
    boolean keyDown;
    /**
     * Cleared on each press and set by handleKeys; if the key is let go before it was handled,
     * keyReleased sets keyLatched so pollKeys clears lastKey only after acting on it once.
     */
    boolean keyReleased;
    boolean keyLatched;
    /**
     * Sound numbers at or above this are ignored by playSoundNow; a trial play uses this number
     * itself.
     */
    static int soundLimit;
    /**
     * Countdown that makes the level text blink: it is hidden on odd values, and tickAnimation
     * lowers it to 0.
     */
    int blinkLevel;
    int blinkCounter;
    int blinkLine1;
    int blinkLine2;
    int blinkLine3;
    int blinkLine4;
    boolean fadeFlag;
    /**
     * Board cells as [row][column], row 0 at the bottom; 0 is empty and any other value is a
     * colour index plus one.
     */
    byte[][] boardCells;
    /**
     * Results of the last clearFullRows: full rows found, and how many pairs, triples and fours
     * fit into that count.
     */
    private int fourRowSets;
    private int clearedRows;
    private int colorMatches;
    private int threeRowSets;
    private int twoRowSets;
    private int rowsCounter;
    /**
     * Selects the scoring and level-up rules used by scoreLines and finishLine; startMode and
     * loadSave copy gameMode into it.
     */
    private int modeState;
    Image titleImage;
    /**
     * Chooses the phase queued after a cleared-row animation, 5 when set and 13 otherwise;
     * resumeGame clears it.
     */
    boolean clearBonus;
    Image splashImage;
    MenuController renderer;
    int panelInner;
    /**
     * Panel sizes from computeLayout: width of the bottom banner and side column, then below the
     * widths of the top banner and the top banner's visible height.
     */
    int panelWidth;
    int scoreRows;
    int panelWidthMax;
    int panelHeight;
    /**
     * Keys go to the renderer's menus while set; inMenu makes paint draw the menu layer.
     */
    boolean menuOn;
    /**
     * Y passed to renderer.openPopup: twice the frame corner height plus one menu text line.
     */
    int statsY;
    int rightX;
    static boolean opaqueImages = true;
    boolean repeatFlag;
    int paletteSize;
    int themeCount;
    /**
     * Number of level separators in the level file, from countLevelBreaks; setupLevel gives that
     * level fixed goals.
     */
    int lastLevel;
    int cellCount;
    /**
     * One Mover per board cell, index row*colCount+column; they carry the drawn position and tile
     * of each settled block and animate cleared rows.
     */
    Mover[] blockCells;
    public static boolean hasSite;
    ParticleSystem particles;
    /**
     * Frames of the loading flash shown so far; past ten the flash ends.
     */
    int flashStep;
    /**
     * Celebration skins are animating; bonusTimer holds elapsed ms since the last skin frame.
     */
    boolean bonusActive;
    int bonusTimer;
    static boolean effectsOn;
    boolean lineFlag;
    boolean lineAnim;
    boolean dropFlag;
    /**
     * When true, a new game enters phase 7, which starts particle mode 102 and may show help; when
     * false play starts at once.
     */
    static boolean introFlag;
    boolean bonusPaused;
    boolean pauseRender;
    /**
     * Narrow or short screen: the side column is drawn without the bottom banner and with the
     * small panel layouts.
     */
    boolean smallScreen;
    /**
     * Duration of the last loop pass in ms, added to secondTimer to count play time.
     */
    int frameTime;
    boolean fastForward;
    int secondTimer;
    /**
     * Set only by startModeFromMenu so phase 7 shows the help text for the mode once.
     */
    boolean helpPending;
    /**
     * cellSize is the tile height and cellDraw the tile width of image slot 5, copied in
     * loadResources.
     */
    int cellSize;
    int cellDraw;
    /**
     * Set by key 0; updateGame then drops the piece one cell per frame until it lands.
     */
    boolean hardDropRequest;
    Thread gameThread;
    /**
     * Elapsed-ms accumulators: lockTimer paces the row-settle animation, clearTimer the vanishing
     * rows, dropTimer the automatic drop.
     */
    int lockTimer;
    int clearTimer;
    int dropTimer;
    /**
     * Elapsed ms needed before an automatic drop step, recomputed on every update from fallSpeed.
     */
    int dropLimit;
    /**
     * Height of the top banner revealed so far, grown in tickAnimation stage 1.
     */
    int infoTop;
    /**
     * Top edge of the preview area, equal to the top panel height; small screens also use it as
     * the previews' top clip.
     */
    int boardTopMargin;
    /**
     * Rows cleared since the last level-up in modes 0 and 2, compared with dropDelay by stepFall.
     */
    private int modeTimer;
    /**
     * Frame 0 to 6 of the celebration skins, advanced every 100 ms while bonusActive.
     */
    int flashCounter;

    static {
        // Defaults: panels slide in, effects and intro are on, and five sound numbers are allowed.
        compactLayout = true;
        introFlag = true;
        effectsOn = true;
        flashDelay = 250;
        flashDelayLong = 100;
        cheatUnlocked = false;
        debugFlag = false;
        hasSite = false;
        soundLimit = 5;
    }

    /**
     * Only reads the screen size and sets input defaults; images, board and renderer are created
     * later by loadResources on the game thread.
     */
    public GameCanvas2() {
        screenHeight = getHeight();
        inputGate = false;
        startPending = false;
        inMenu = false;
        menuOn = false;
        splashImage = null;
        titleImage = null;
        running = true;
        hashPressed = false;
        leftArmed = false;
        rightArmed = false;
        pausedLock = false;
        pauseKeyCode = Canvas.KEY_POUND;
        keyHeld = false;
        keyTapped = false;
        lastKey = 0;
        keyReleased = true;
        keyLatched = false;
        dropTimer = 0;
        dropLimit = 8;
        themeCount = 0;
        lastLevel = 0;
        bonusTimer = 0;
        clearTimer = 0;
        lockTimer = 0;
        secondTimer = 0;
        frameTime = 0;
        flashStep = 0;
        idleTimer = 0;
        slideStage = 0;
        slotY = new int[]{0, 0, 0};
        topMargin = 9;
        gapHeight = 2;
        // The thread runs run() and is started by startApp, not here.
        gameThread = new Thread(this);
    }

    // Repaints and waits so that a frame takes at least 47 ms.
    private final void sleepFrame() {
        long then = System.currentTimeMillis();
        // serviceRepaints makes paint finish before the time is read, so the measured cost
        // includes drawing; e.g. a 12 ms paint is followed by a 35 ms sleep.
        repaint();
        serviceRepaints();
        long costTime = System.currentTimeMillis() - then;
        if (costTime < 47) {
            try {
                Thread.sleep(47 - costTime);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Maps a signed byte to 0..255, e.g. -1 gives 255 and 100 stays 100.
     */
    private static int unsignedByte(byte b) {
        int value = b;
        if (b < 0) {
            value = 256 + b;
        }
        return value;
    }

    /**
     * Prepares a round after the game state is built: lineAnim shows the loading flash,
     * computeLayout resets panel sizes and slides, and phase 20 matches no case in updateGame, so
     * play waits until tickAnimation reaches slide stage 4 and sets phase 7.
     */
    private void startNewRound() {
        renderer.ready = false;
        lineAnim = true;
        computeLayout();
        inputGate = true;
        startPending = true;
        menuOn = false;
        inMenu = false;
        helpPending = false;
        phase = 20;
    }

    /**
     * Re-arms the one-shot key latches; run calls this when no key is held.
     */
    public final void resetInputFlags() {
        softDropLock = false;
        fastDrop = false;
        pausedLock = false;
        hashPressed = false;
        keyWasDown = false;
    }

    /**
     * Draws a horizontal border: the two end caps from tile slot 4, then dashed lines along the
     * top and along the bottom edge at y plus the cap height.
     */
    public final void drawSidePanelBorder(Graphics g, int x, int y, int width) {
        int[] resource = layoutSizes[4];
        int half = width / 2;
        int left = x - half;
        drawTile(g, left, y, 0, 0, 4);
        drawTile(g, x + half - resource[0], y, 1, 0, 4);
        g.setClip(0, 0, screenWidth, screenHeight);
        int itemsX = x - half + resource[0];
        int itemsY = y + resource[1];
        int fullWidth = width - resource[0] * 2;
        drawDashedLine(g, itemsX, y, fullWidth, false, false);
        drawDashedLine(g, itemsX, itemsY - 1, fullWidth, false, true);
    }

    // Draws a preview piece centred on its filled rows and columns.
    private final void drawPiece(Graphics g, int[][] shape, int pieceIndex, int x, int y, int topY, int botY, int shiftX, int shiftY) {
        int shape_x = 0;
        int countY = 0;
        int pLine = 0;
        int yLine = 0;
        // Counts rows and columns that hold a filled cell; shape[i][j] walks a row while
        // shape[j][i] walks a column, e.g. a flat four-cell bar gives countY 1 and shape_x 4.
        for (int i = 0; i < pieceSize; i++) {
            for (int j = 0; j < pieceSize; j++) {
                if (shape[i][j] > 0 && pLine == 0) {
                    pLine = 1;
                    countY++;
                }
                if (shape[j][i] > 0 && yLine == 0) {
                    yLine = 1;
                    shape_x++;
                }
            }
            yLine = 0;
            pLine = 0;
        }
        // Vertical centering depends on the pivot row shiftY and the filled row count: e.g. three
        // filled rows with the pivot on row 0 move the piece up a full cell.
        int y_add = 0;
        if (shiftY == 0) {
            if (countY == 3) y_add = -cellSize;
            if (countY == 2) y_add = -(cellSize >> 1);
        } else if (shiftY > 0) {
            if (shiftY > 1 && countY == 3) y_add = cellSize;
            if (countY == 2) y_add = cellSize >> 1;
        }
        // Horizontal centering: e.g. three filled columns with cellDraw 12 shift left by 12; pivot
        // column 2 shifts one more cell left and a three-wide piece with pivot column 0 one cell
        // right.
        int x_add = -((shape_x - 1) * cellDraw >> 1);
        if (shiftX == 2) x_add -= cellDraw;
        if (shiftX == 0 && shape_x == 3) x_add += cellDraw;
        // Rows below the pivot are drawn lower on screen; drawCell clips each cell between topY
        // and botY so pieces sliding in or out are cut at the preview area.
        for (int i = pieceSize - 1; i >= 0; i--) {
            for (int j = pieceSize - 1; j >= 0; j--) {
                if (shape[i][j] > 0) {
                    drawCell(g, x + x_add + (shiftX + j) * cellWidth, y + y_add - (shiftY - i) * cellHeight, colorIndex[pieceIndex], topY, botY);
                }
            }
        }
    }

    // Mission mode side panel: line goals, score, time and next pieces.
    private void drawMissionPanel(Graphics g) {
        // Rows are stacked from the bottom up: step is a stat row with its top margin, stepLines a
        // goal row with the smaller gap.
        int step = topMargin + layoutSizes[8][1];
        int stepLines = gapHeight + layoutSizes[8][1];
        // Starts just above the bottom banner and moves y up after each row, so the time row is
        // drawn last and its top becomes the previews' lower clip.
        int y = screenHeight - layoutSizes[6][1] - step;
        int x0 = screenWidth - infoLeft;
        int textX = layoutSizes[8][0] - 2 - panelOverflow;
        int textX2 = textX - fontHelper.measureWidth("0000") - layoutSizes[9][0] * 2;
        int lineWidth = fontHelper.measureWidth("X0-00");
        int iconHalfY = layoutSizes[8][1] - layoutSizes[9][1] >> 1;
        int textHalfY = layoutSizes[8][1] - fontHelper.getLineHeight() >> 1;
        drawTileOffset(g, x0, y, 8);
        // An odd blink count hides the row, so a goal that just changed flashes while
        // tickAnimation counts down.
        if (blinkLine4 % 2 == 0) {
            fontHelper.drawString(g, "X4-" + line4Count, x0 + textX - lineWidth, y + textHalfY, Graphics.TOP | Graphics.LEFT);
        }
        y -= stepLines;
        drawTileOffset(g, x0, y, 8);
        if (blinkLine3 % 2 == 0) {
            fontHelper.drawString(g, "X3-" + line3Count, x0 + textX - lineWidth, y + textHalfY, Graphics.TOP | Graphics.LEFT);
        }
        y -= stepLines;
        drawTileOffset(g, x0, y, 8);
        if (blinkLine2 % 2 == 0) {
            fontHelper.drawString(g, "X2-" + line2Count, x0 + textX - lineWidth, y + textHalfY, Graphics.TOP | Graphics.LEFT);
        }
        y -= stepLines;
        drawTileOffset(g, x0, y, 8);
        if (blinkLine1 % 2 == 0) {
            fontHelper.drawString(g, "X1-" + line1Count, x0 + textX - lineWidth, y + textHalfY, Graphics.TOP | Graphics.LEFT);
        }
        y -= step;
        drawTileOffset(g, x0, y, 8);
        drawClippedTile(g, x0 + textX2, y + iconHalfY, 2, 0, 9);
        fontHelper.drawString(g, "" + scoreValue, x0 + textX, y + textHalfY, Graphics.TOP | Graphics.RIGHT);
        y -= step;
        drawTileOffset(g, x0, y, 8);
        drawClippedTile(g, x0 + textX2, y + iconHalfY, 0, 0, 9);
        fontHelper.drawString(g, formatTime(playTime), x0 + textX, y + textHalfY, Graphics.TOP | Graphics.RIGHT);
        // Previews are clipped between the top banner height and the top of the time row.
        int clipTop = layoutSizes[7][1];
        int midX = screenWidth + panelWidth / 2 - cellDraw - infoSide - panelOverflow + (cellDraw >> 1) * previewShift;
        drawPiece(g, nextShapeA, pieceQueue[1], midX, slotY[0] + slideOffset, clipTop, y, shapeAX, shapeAY);
        // Mission mode shows one preview; the second is drawn only while sliding, moving from slot
        // 1 into slot 0 as the first slides out below.
        if (slideSpeed != 0) {
            drawPiece(g, nextShapeB, pieceQueue[2], midX, slotY[1] + slideOffset, clipTop, y, shapeBX, shapeBY);
        }
    }

    /**
     * Small-screen form of the mission panel: there is no bottom banner, so rows start at the
     * screen bottom, and previews use boardTopMargin and panelBottom as clips without
     * previewShift.
     */
    private final void drawMissionPanelSmall(Graphics g) {
        int step = topMargin + layoutSizes[8][1];
        int stepLines = gapHeight + layoutSizes[8][1];
        int y = screenHeight - step;
        int x0 = screenWidth - infoLeft;
        int textX = layoutSizes[8][0] - 2 - panelOverflow;
        int lineWidth = fontHelper.measureWidth("X0-00");
        int iconHalfY = layoutSizes[8][1] - layoutSizes[9][1] >> 1;
        int textHalfY = layoutSizes[8][1] - fontHelper.getLineHeight() >> 1;
        drawTileOffset(g, x0, y, 8);
        if (blinkLine4 % 2 == 0) {
            fontHelper.drawString(g, "X4-" + line4Count, x0 + textX - lineWidth, y + textHalfY, Graphics.TOP | Graphics.LEFT);
        }
        y -= stepLines;
        drawTileOffset(g, x0, y, 8);
        if (blinkLine3 % 2 == 0) {
            fontHelper.drawString(g, "X3-" + line3Count, x0 + textX - lineWidth, y + textHalfY, Graphics.TOP | Graphics.LEFT);
        }
        y -= stepLines;
        drawTileOffset(g, x0, y, 8);
        if (blinkLine2 % 2 == 0) {
            fontHelper.drawString(g, "X2-" + line2Count, x0 + textX - lineWidth, y + textHalfY, Graphics.TOP | Graphics.LEFT);
        }
        y -= stepLines;
        drawTileOffset(g, x0, y, 8);
        if (blinkLine1 % 2 == 0) {
            fontHelper.drawString(g, "X1-" + line1Count, x0 + textX - lineWidth, y + textHalfY, Graphics.TOP | Graphics.LEFT);
        }
        y -= step;
        int textX2 = textX - fontHelper.measureWidth("0000") - layoutSizes[9][0] * 2;
        drawTileOffset(g, x0, y, 8);
        drawClippedTile(g, x0 + textX2, y + iconHalfY, 2, 0, 9);
        fontHelper.drawString(g, "" + scoreValue, x0 + textX, y + textHalfY, Graphics.TOP | Graphics.RIGHT);
        y -= step;
        drawTileOffset(g, x0, y, 8);
        drawClippedTile(g, x0 + textX2, y + iconHalfY, 0, 0, 9);
        fontHelper.drawString(g, formatTime(playTime), x0 + textX, y + textHalfY, Graphics.TOP | Graphics.RIGHT);
        int clipBottom = panelBottom;
        int midX = screenWidth + panelWidth / 2 - cellDraw - infoSide - panelOverflow;
        drawPiece(g, nextShapeA, pieceQueue[1], midX, slotY[0] + slideOffset, boardTopMargin, clipBottom, shapeAX, shapeAY);
        if (slideSpeed != 0) {
            drawPiece(g, nextShapeB, pieceQueue[2], midX, slotY[1] + slideOffset, boardTopMargin, clipBottom, shapeBX, shapeBY);
        }
    }

    /**
     * Draws the side decorations: when useImages, a grey separator line, the bottom banner and two
     * skin tiles at frame flashCounter; then the top banner with the level number.
     */
    private void drawBackground(Graphics g) {
        g.setColor(105, 105, 105);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (useImages) {
            g.drawLine(screenWidth - leftPanelWidth, 0, screenWidth - leftPanelWidth, screenHeight - layoutSizes[6][1]);
            drawTileAt(g, screenWidth - leftPanelWidth, screenHeight - layoutSizes[6][1], 6);
            int w1 = layoutSizes[0][0];
            // Three quarters of the panel width, halved; e.g. panelWidth 64 gives 24, so the skin
            // pair sits that far left of the panel's right edge.
            int w2 = (panelWidth >> 2) * 3 >> 1;
            int iX1 = screenWidth - leftPanelWidth + panelWidth - w2;
            // Centres the skin tile vertically in the bottom banner, less its height shifted right
            // by six.
            int iY1 = screenHeight - layoutSizes[6][1] + (layoutSizes[6][1] - layoutSizes[0][1] >> 1) - (layoutSizes[0][1] >> 6);
            drawTile(g, iX1, iY1, flashCounter, 0, 0);
            drawTile(g, iX1 - w1, iY1, flashCounter, 0, 1);
        }
        drawTileOffset(g, screenWidth - panelWidthMax, -layoutSizes[7][1] + infoTop, 7);
        // Label text from renderer.menuText followed by the level counted from 1.
        String levelText = new StringBuffer().append(renderer.menuText[21][10]).append(level + 1).toString();
        int textX = layoutSizes[7][0] - panelOverflow;
        // Text is centred in the banner width less a sixteenth; e.g. textX 64 gives a box of 60.
        int textW = textX - (textX >> 4);
        int tW = fontHelper.measureWidth(levelText);
        if (blinkLevel % 2 == 0) {
            fontHelper.drawString(g, levelText, screenWidth - textW + (textW - tW >> 1), -layoutSizes[7][1] + infoTop + 1 + panelSlack, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws tile posX of the cell strip at (x, y), trimmed to the band min_Y..max_Y; e.g. a
     * 16-pixel tile at y 10 with min_Y 14 loses its top 4 rows, and at y 100 with max_Y 108 keeps
     * only its top 8.
     */
    private void drawCell(Graphics g, int x, int y, int posX, int min_Y, int max_Y) {
        int topOffset = 0;
        int botOffset = 0;
        if (y < min_Y) {
            topOffset = min_Y - y;
            botOffset = topOffset;
        } else if (y + layoutSizes[5][1] > max_Y) {
            topOffset = 0;
            botOffset = y + layoutSizes[5][1] - max_Y;
        }
        g.setClip(x, y + topOffset, layoutSizes[5][0], layoutSizes[5][1] - botOffset);
        g.drawImage(images[5], x - posX * cellDraw, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The image is a grid of equal tiles; the clip shows only tile (tileX, tileY), e.g. tile 3 of
     * 16-pixel tiles draws the image 48 pixels left of x.
     */
    public final void drawTile(Graphics g, int x, int y, int tileX, int tileY, int tileId) {
        g.setClip(x, y, layoutSizes[tileId][0], layoutSizes[tileId][1]);
        g.drawImage(images[tileId],
                x - tileX * layoutSizes[tileId][0],
                y - tileY * layoutSizes[tileId][1], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a box centred on (cx, cy): a black cut-corner fill, the corner tiles (0,0), (3,0),
     * (0,3) and (3,3) of slot 3, and dashed edges between the corners.
     */
    public final void drawFrame(Graphics g, int cx, int cy, int w, int h) {
        int left = w / 2;
        int top = h / 2;
        int[] resource = layoutSizes[3];
        g.setClip(cx - left, cy - top, w, h);
        g.setColor(0);
        drawPanelBackground(g, cx - left, cy - top, w, h);
        drawTile(g, cx - left, cy - top, 0, 0, 3);
        drawTile(g, cx + left - resource[0], cy - top, 3, 0, 3);
        drawTile(g, cx - left, cy + top - resource[1], 0, 3, 3);
        drawTile(g, cx + left - resource[0], cy + top - resource[1], 3, 3, 3);
        g.setClip(0, 0, screenWidth, screenHeight);
        int fullWidth = w - resource[0] * 2;
        int itemsX = cx + resource[0] - left;
        // Top and left edges use lastTwo false, bottom and right edges true, so the shading runs
        // in opposite directions on opposite sides.
        drawDashedLine(g, itemsX, cy - top, fullWidth, false, false);
        drawDashedLine(g, itemsX, cy + top - 1, fullWidth, false, true);
        int itemsY = cy - top + resource[1];
        fullWidth = h - resource[1] * 2;
        drawDashedLine(g, cx - left, itemsY, fullWidth, true, false);
        drawDashedLine(g, cx + left - 1, itemsY, fullWidth, true, true);
    }

    // Side panel for the endless modes: rows, score, time and three next pieces.
    private void drawEndlessPanel(Graphics g) {
        int step = topMargin + layoutSizes[8][1];
        // Three rows stack upward from above the bottom banner, rows cleared, score, then time; y
        // ends at the top of the time row and becomes the previews' lower clip.
        int y = screenHeight - layoutSizes[6][1] - step;
        int x0 = screenWidth - infoLeft;
        int iconHalfY = layoutSizes[8][1] - layoutSizes[9][1] >> 1;
        int textHalfY = layoutSizes[8][1] - fontHelper.getLineHeight() >> 1;
        int textX = layoutSizes[8][0] - 2 - panelOverflow;
        int textX2 = textX - fontHelper.measureWidth("0000") - layoutSizes[9][0] * 2;
        drawTileOffset(g, x0, y, 8);
        drawClippedTile(g, x0 + textX2, y + iconHalfY, 1, 0, 9);
        fontHelper.drawString(g, "" + totalRows, x0 + textX, y + textHalfY, Graphics.TOP | Graphics.RIGHT);
        y -= step;
        drawTileOffset(g, x0, y, 8);
        drawClippedTile(g, x0 + textX2, y + iconHalfY, 2, 0, 9);
        fontHelper.drawString(g, "" + scoreValue, x0 + textX, y + textHalfY, Graphics.TOP | Graphics.RIGHT);
        y -= step;
        drawTileOffset(g, x0, y, 8);
        drawClippedTile(g, x0 + textX2, y + iconHalfY, 0, 0, 9);
        fontHelper.drawString(g, formatTime(playTime), x0 + textX, y + textHalfY, Graphics.TOP | Graphics.RIGHT);
        int clipTop = layoutSizes[7][1];
        int midX = screenWidth + panelWidth / 2 - cellDraw - infoSide - panelOverflow + (cellDraw >> 1) * previewShift;
        // Slots 0 and 1 always show a preview; the third is drawn only while sliding, coming down
        // from slot 2 above the visible area into slot 1.
        drawPiece(g, nextShapeA, pieceQueue[1], midX, slotY[0] + slideOffset, clipTop, y, shapeAX, shapeAY);
        drawPiece(g, nextShapeB, pieceQueue[2], midX, slotY[1] + slideOffset, clipTop, y, shapeBX, shapeBY);
        if (slideSpeed != 0) {
            drawPiece(g, nextShapeC, pieceQueue[3], midX, slotY[2] + slideOffset, clipTop, y, shapeCX, shapeCY);
        }
    }

    /**
     * Small-screen form of the endless panel: rows start at the screen bottom and previews are
     * clipped between boardTopMargin and panelBottom.
     */
    private final void drawEndlessPanelSmall(Graphics g) {
        int step = topMargin + layoutSizes[8][1];
        int y = screenHeight - step;
        int x0 = screenWidth - infoLeft;
        int textX = layoutSizes[8][0] - 2 - panelOverflow;
        int textX2 = textX - fontHelper.measureWidth("0000") - layoutSizes[9][0] * 2;
        int iconHalfY = layoutSizes[8][1] - layoutSizes[9][1] >> 1;
        int textHalfY = layoutSizes[8][1] - fontHelper.getLineHeight() >> 1;
        drawTileOffset(g, x0, y, 8);
        drawClippedTile(g, x0 + textX2, y + iconHalfY, 1, 0, 9);
        fontHelper.drawString(g, "" + totalRows, x0 + textX, y + textHalfY, Graphics.TOP | Graphics.RIGHT);
        y -= step;
        drawTileOffset(g, x0, y, 8);
        drawClippedTile(g, x0 + textX2, y + iconHalfY, 2, 0, 9);
        fontHelper.drawString(g, "" + scoreValue, x0 + textX, y + textHalfY, Graphics.TOP | Graphics.RIGHT);
        y -= step;
        drawTileOffset(g, x0, y, 8);
        drawClippedTile(g, x0 + textX2, y + iconHalfY, 0, 0, 9);
        fontHelper.drawString(g, formatTime(playTime), x0 + textX, y + textHalfY, Graphics.TOP | Graphics.RIGHT);
        int midX = screenWidth + panelWidth / 2 - cellDraw - infoSide - panelOverflow;
        drawPiece(g, nextShapeA, pieceQueue[1], midX, slotY[0] + slideOffset, boardTopMargin, panelBottom, shapeAX, shapeAY);
        drawPiece(g, nextShapeB, pieceQueue[2], midX, slotY[1] + slideOffset, boardTopMargin, panelBottom, shapeBX, shapeBY);
        if (slideSpeed != 0) {
            drawPiece(g, nextShapeC, pieceQueue[3], midX, slotY[2] + slideOffset, boardTopMargin, panelBottom, shapeCX, shapeCY);
        }
    }

    // Draws a line in segments shaded with the four palette colours.
    public final void drawDashedLine(Graphics g, int x1, int y1, int lineLength, boolean is_y, boolean lastTwo) {
        int paletteLevel = 0;
        int step = 1;
        // Segments are a third of the length, at least 2 pixels; e.g. length 30 draws three
        // 10-pixel segments in colours 0, 1 and 2 with nothing left over.
        int divs = lineLength / 3;
        int iter = 0;
        int iterMax = lineLength - divs;
        if (divs < 2) divs = 2;
        int curX = x1;
        int curY = y1;
        int x_multy = 1;
        int y_multy = 1;
        if (is_y) {
            x_multy = 0;
        } else {
            y_multy = 0;
        }
        // With lastTwo the colours run from 3 down to 0 and stay clamped at the ends.
        if (lastTwo) {
            step = -1;
            paletteLevel = 3;
        }
        while (iter <= iterMax) {
            g.setColor(palette[paletteLevel]);
            g.drawLine(curX, curY, curX + x_multy * divs, curY + y_multy * divs);
            iter += divs;
            curX += x_multy * divs;
            curY += y_multy * divs;
            paletteLevel += step;
            if (paletteLevel >= 4) paletteLevel = 3;
            if (paletteLevel < 0) paletteLevel = 0;
        }
        // Any rest shorter than a segment is drawn in the colour of the last segment.
        if (iter < lineLength) {
            g.drawLine(curX, curY, curX + x_multy * (lineLength - iter), curY + y_multy * (lineLength - iter));
        }
    }

    /**
     * Draws a white triangle outline; when lastTwo is false it is centred on (x1, y1) with a wide
     * top row narrowing downward, otherwise its apex is at (x1, y1) and rows widen downward;
     * alwaysLines also fills every row.
     */
    public static void drawArrow(Graphics g, int x1, int y1, int width, int height, boolean lastTwo, boolean alwaysLines) {
        g.setColor(0xffffff);
        boolean centered = !lastTwo;
        height++;
        // Rows are rounded down to an even count after adding one, e.g. height 5 gives 6 rows, a
        // centred top row of 11 pixels and 2 pixels less per row.
        int rows = height >> 1 << 1;
        if (centered) {
            y1 -= rows >> 1;
        }
        int lineWidth = (rows << 1) - 1;
        if (centered) {
            x1 -= lineWidth >> 1;
        }
        int ratio = lineWidth / rows;
        if (ratio < 1) ratio = 1;
        int shift = ratio >> 1;
        if (shift < 1) shift = 1;
        int widthStep = shift * 2;
        int xStep = -shift;
        if (centered) {
            xStep = -xStep;
            widthStep = -widthStep;
        } else {
            lineWidth = 1;
        }
        int startX = x1;
        int startY = y1;
        int endX = x1 + lineWidth - 1;
        int endY = y1;
        int lastX = x1;
        int lastY = y1;
        for (int row = y1; row < y1 + rows; row++) {
            lastX = x1;
            lastY = row;
            if (!centered) {
                endX = x1 + lineWidth - 1;
                endY = row;
            }
            if (alwaysLines) {
                g.drawLine(x1, row, x1 + lineWidth - 1, row);
            }
            x1 += xStep;
            lineWidth += widthStep;
        }
        // The outline joins the start point, the left end of the last row, and the far end of the
        // first row when centred or of the last row otherwise.
        g.drawLine(startX, startY, endX, endY);
        g.drawLine(startX, startY, lastX, lastY);
        g.drawLine(lastX, lastY, endX, endY);
    }

    /**
     * Same clipping as drawTile; the panels use it for the icons from slot 9.
     */
    private void drawClippedTile(Graphics g, int x, int y, int tileX, int tileY, int tileId) {
        g.setClip(x, y, layoutSizes[tileId][0], layoutSizes[tileId][1]);
        g.drawImage(images[tileId],
                x - tileX * layoutSizes[tileId][0],
                y - tileY * layoutSizes[tileId][1], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws an image slot with its own offsets from layoutSizes [2] and [3], clipped to its [0] by
     * [1] box at (x, y).
     */
    private void drawTileAt(Graphics g, int x, int y, int tileId) {
        g.setClip(x, y, layoutSizes[tileId][0], layoutSizes[tileId][1]);
        g.drawImage(images[tileId],
                x - layoutSizes[tileId][2],
                y - layoutSizes[tileId][3], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Like drawTileAt, but the clip starts two pixels right of x, trimming the first two columns
     * of the tile.
     */
    private void drawTileOffset(Graphics g, int x, int y, int tileId) {
        g.setClip(x + 2, y, layoutSizes[tileId][0], layoutSizes[tileId][1]);
        g.drawImage(images[tileId],
                x - layoutSizes[tileId][2],
                y - layoutSizes[tileId][3], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Gives the Mover for a board cell a target offset of stepDirection cells; clearFullRows
     * passes negative values.
     */
    private final void animateCell(int indexX, int indexY, int stepDirection) {
        blockCells[indexY * colCount + indexX].setTargetOffset(cellHeight * stepDirection);
    }

    /**
     * Runs three scans on a shape: the first cell holding 2 in row order gives the pivot, else the
     * pivot stays (0,0); then the first row and the first column holding any filled cell. The
     * results are shared fields, so they always describe the matrix passed last.
     */
    private final void computeBounds(int[][] matrix) {
        pieceOffsetX = 0;
        pieceOffsetY = 0;
        minCol = 0;
        minRow = 0;
        boolean found = false;
        for (int row = 0; row < pieceSize; row++) {
            for (int col = 0; col < pieceSize; col++) {
                if (matrix[row][col] == 2) {
                    pieceOffsetX = col;
                    pieceOffsetY = row;
                    found = true;
                    break;
                }
            }
            if (found) break;
        }
        found = false;
        for (int row = 0; row < pieceSize; row++) {
            for (int col = 0; col < pieceSize; col++) {
                if (matrix[row][col] > 0) {
                    minRow = row;
                    found = true;
                    break;
                }
            }
            if (found) break;
        }
        found = false;
        for (int col = 0; col < pieceSize; col++) {
            for (int row = 0; row < pieceSize; row++) {
                if (matrix[row][col] > 0) {
                    minCol = col;
                    found = true;
                    break;
                }
            }
            if (found) break;
        }
    }

    // Returns true when the piece would collide at the given position.
    private final boolean collides(int[][] piece, int xPos, int yPos) {
        for (int i = minRow; i < pieceSize; i++) {
            for (int j = minCol; j < pieceSize; j++) {
                if (piece[i][j] > 0) {
                    // Shape rows run downward but board rows upward, so row offsets are
                    // subtracted; e.g. pivot at shape (1,1) on board column 5, row 10 puts shape
                    // cell (2,1) at column 5, row 9.
                    int boardX = xPos - pieceOffsetX + j;
                    int boardY = yPos - i + pieceOffsetY;
                    // Leaving the bottom or either side counts as a hit; cells at or above
                    // rowCount are treated as free.
                    if (boardY < 0 || boardX < 0 || boardX >= colCount)
                        return true;
                    if (boardY >= 0 && boardY < rowCount && boardCells[boardY][boardX] > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private final void moveLeft() {
        // pieceRow is refreshed from the pixel height before testing.
        pieceRow = pieceY / cellSize;
        if (!collides(pieceShape, pieceCol - 1, pieceRow)) {
            boolean canMove = true;
            // When the pivot reaches more than half a cell into the row above and that row is
            // blocked at the new column, the move is refused; a smaller overlap still lets the
            // piece slide in.
            if (collides(pieceShape, pieceCol - 1, pieceRow + 1)) {
                int offsetY = pieceY - pieceRow * cellSize;
                if (offsetY > (cellSize >> 1)) {
                    canMove = false;
                }
            }
            if (canMove) {
                pieceCol--;
                updateShadow();
            }
        }
    }

    /**
     * Mirror of moveLeft with the same half-cell rule.
     */
    private final void moveRight() {
        pieceRow = pieceY / cellSize;
        if (!collides(pieceShape, pieceCol + 1, pieceRow)) {
            boolean canMove = true;
            if (collides(pieceShape, pieceCol + 1, pieceRow + 1)) {
                int offsetY = pieceY - pieceRow * cellSize;
                if (offsetY > (cellSize >> 1)) {
                    canMove = false;
                }
            }
            if (canMove) {
                pieceCol++;
                updateShadow();
            }
        }
    }

    /**
     * Called after a piece is placed. With loaded images the previews slide first: slideSpeed is a
     * quarter of the slot spacing, the current phase waits in savedPhase while phase 20 idles
     * updateGame, and tickAnimation calls spawnNextPiece once the slide passes slot 0. E.g. a
     * spacing of 40 slides 10 pixels per tick and ends after five ticks.
     */
    private final void handleLanding() {
        if (loadedImages) {
            slideSpeed = (slotY[0] - slotY[1]) / 4;
            savedPhase = phase;
            phase = 20;
            return;
        }
        spawnNextPiece();
    }

    private final void spawnNextPiece() {
        // Shifts the queue so the first preview becomes the falling piece; a new last entry is
        // drawn below.
        for (int i = 0; i < 3; i++) pieceQueue[i] = pieceQueue[i + 1];
        switch (gameMode) {
            case 2: {
                // Mode 2 normally draws from the last seven shapes, a result reaching shapeCount
                // wrapping to low; when randomInt(100) exceeds 85 - diff it draws from all shapes.
                // diff grows 6 per level, 9 on difficulty 0; e.g. level 2 on difficulty 0 gives a
                // threshold of 67.
                int low = shapeCount - 7;
                int high = 8;
                int diff = level * 6;
                if (difficulty == 0) diff += level * 3;
                if (diff < 0) diff = 0;
                if (GameUtils.randomInt(100) > 85 - diff) {
                    low = 0;
                    high = shapeCount + 1;
                }
                pieceQueue[3] = low + GameUtils.randomInt(high);
                if (pieceQueue[3] >= shapeCount) pieceQueue[3] = low;
                break;
            }
            default:
                // A result equal to shapeCount folds to shape 0.
                pieceQueue[3] = GameUtils.randomInt(shapeCount + 1);
                if (pieceQueue[3] >= shapeCount) pieceQueue[3] = 0;
                break;
        }

        // loadPiece overwrites the shared pivot fields, so each preview's pivot is copied right
        // after its own load.
        loadPiece(pieceQueue[1], nextShapeA);
        shapeAX = pieceOffsetX;
        shapeAY = pieceOffsetY;
        loadPiece(pieceQueue[2], nextShapeB);
        shapeBX = pieceOffsetX;
        shapeBY = pieceOffsetY;
        loadPiece(pieceQueue[3], nextShapeC);
        shapeCX = pieceOffsetX;
        shapeCY = pieceOffsetY;

        // The falling piece is loaded last so pieceOffsetX/Y and minRow/minCol match pieceShape
        // for the collision tests below.
        loadPiece(pieceQueue[0], pieceShape);
        // The pivot starts in column 5 of the ten; pieceY equals the boardY that renderGame uses,
        // so the pivot cell is drawn at screen y 0.
        pieceCol = 5;
        pieceRow = rowCount;
        pieceY = screenHeight - cellSize - (cellSize >> 2);

        // Each shape row above the pivot, up to two, lowers the start by a cell so the whole piece
        // begins on screen.
        if (pieceOffsetY > 0) pieceY -= cellSize;
        if (pieceOffsetY > 1) pieceY -= cellSize;

        if (loadedImages) {
            phase = savedPhase;
        }
        // Row from pixel height, one lower when exactly on a cell boundary, the same rule tryDrop
        // and rotatePiece use; a collision right at spawn ends the game through phase 5.
        int curValue = pieceY / cellSize;
        if (curValue * cellSize == pieceY) curValue--;
        pieceRow = curValue;
        if (collides(pieceShape, pieceCol, pieceRow)) {
            phase = 5;
            pickSkins(true, false);
        }

        if (phase == 0) needsRedraw = true;

        updateShadow();
        softDropLock = false;
        fastDrop = false;
    }

    /**
     * Writes colour index plus one into each covered cell using the mapping of collides, and
     * spawns the Mover that draws it; cells at or above rowCount are dropped.
     */
    private final void placePiece(int xPos, int yPos) {
        for (int i = minRow; i < pieceSize; i++) {
            for (int j = minCol; j < pieceSize; j++) {
                if (pieceShape[i][j] > 0) {
                    int boardX = xPos - pieceOffsetX + j;
                    int boardY = yPos + pieceOffsetY - i;
                    if (boardY < rowCount) {
                        boardCells[boardY][boardX] = (byte) (colorIndex[pieceQueue[0]] + 1);
                        blockCells[boardY * colCount + boardX].spawn(boardX * cellWidth, boardY * cellHeight,
                                colorIndex[pieceQueue[0]] + 1);
                    }
                }
            }
        }
    }

    // Rotates the current piece unless it is the one shape that never rotates.
    private final void tryRotate() {
        if (gameMode != 0 && gameMode != 1) {
            if (gameMode == 2 && pieceQueue[0] == shapeCount - 6) {
                return;
            }
        } else if (pieceQueue[0] == 0) {
            return;
        }
        rotatePiece();
        updateShadow();
    }

    /**
     * Copies shape number piece from its column block in shapeData, e.g. piece 3 reads columns 12
     * to 15, then sets the shared bounds through computeBounds.
     */
    private final void loadPiece(int piece, int[][] dest) {
        int offset = piece * pieceSize;
        for (int row = 0; row < pieceSize; row++) {
            for (int col = 0; col < pieceSize; col++) {
                dest[row][col] = shapeData[row][col + offset];
            }
        }
        computeBounds(dest);
    }

    // Computes the landing height of each column of the falling piece.
    private final void updateShadow() {
        if (!shadowOn) return;
        // Board column of the shape's first filled column.
        shadowStartCol = pieceCol - (pieceOffsetX - minCol);
        shadowCount = 0;
        // First pass stores, for each column holding a filled cell, the lowest filled shape row in
        // it.
        for (int col = minCol; col < pieceSize; col++) {
            for (int row = pieceSize - 1; row >= 0; row--) {
                if (pieceShape[row][col] > 0) {
                    shadowRows[shadowCount] = row;
                    shadowCount++;
                    break;
                }
            }
        }
        for (int i = 0; i < shadowCount; i++) {
            int boardX = shadowStartCol + i;
            // Second pass scans down from the board row of that lowest cell: the first filled cell
            // sets the landing row just above it, and an empty path to row 0 gives 0. E.g. a
            // column whose bottom is at board row 7 over a block at row 3 lands on row 4.
            for (int boardY = pieceRow - shadowRows[i] + pieceOffsetY; boardY >= 0; boardY--) {
                if (boardY < rowCount && boardX < colCount) {
                    if (boardCells[boardY][boardX] > 0) {
                        shadowRows[i] = boardY + 1;
                        break;
                    }
                    if (boardY == 0) {
                        shadowRows[i] = 0;
                    }
                }
            }
        }
    }

    /**
     * Draws a box with corners cut by seven-pixel diagonals: seven lines at top and bottom, each
     * one pixel further out and two wider, then a fill for the middle. E.g. width 100 starts at
     * x+6 to x+93 and ends spanning x to x+99.
     */
    private static void drawPanelBackground(Graphics g, int x, int y, int width, int height) {
        int old_y = y + 1;
        int old_down_y = y + height - 2;
        int x1 = x + 7 - 1;
        int width_y = width - 14 + 1;
        for (int i = 0; i < 7; i++) {
            g.drawLine(x1, old_y, x1 + width_y, old_y);
            g.drawLine(x1, old_down_y, x1 + width_y, old_down_y);
            old_y++;
            old_down_y--;
            x1--;
            width_y += 2;
        }
        g.fillRect(x, y + 7, width, height - 14);
    }

    /**
     * Defaults used when no settings record is read: names become '-' followed by spaces, scores
     * 0, best levels -1, and most options on.
     */
    private void resetGameState() {
        lastNameRow = 0;
        lastNameMode = 1;
        for (int i = 0; i < 3; i++) {
            savedGames[i] = 0;
            bestLevel[i] = -1;
            level = 0;
            scoreValue = 0;
        }
        difficulty = 1;
        themeIndex = 1;
        vibrationOn = true;
        shadowOn = true;
        backgroundsOn = true;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 25; j++) {
                for (int k = 0; k < 8; k++) {
                    nameBuffer[i][j][k] = ' ';
                }
                nameBuffer[i][j][0] = '-';
                scoreTable[i][j] = 0;
            }
        }
        blinkCounter = 0;
        playTime = 0;
    }

    /**
     * Stops both loops in run, which then saves settings and exits.
     */
    public final void pauseGame() {
        inputGate = false;
        startPending = false;
        inMenu = false;
        running = false;
    }

    /**
     * Runs on the game thread before the loop: shows two splash screens and a title, each held by
     * sleeping after a forced repaint, then loads images, board, tables, settings, renderer and
     * font. A failure in the later splash, the title or the main load clears running, so run ends.
     */
    private final void loadResources() {
        try {
            // The first splash is optional; a failure is ignored.
            splashImage = Image.createImage("/lp.png");
            sleepFrame();
            Thread.sleep(1500L);
        } catch (Exception e) {
        }

        try {
            splashImage = null;
            boolean loading = true;
            String name = "lz";
            // Tries the packed resource under the base name, then with "a" appended until the name
            // is three characters long.
            while (loading) {
                try {
                    byte[] data = GameUtils.instance.loadResource(name, 3);
                    // The first two header bytes form a 16-bit offset (see combineBytes) added to
                    // 3, and the third header byte minus 3 is passed as the count; the image
                    // starts 3 bytes into the result.
                    byte[] data22 = GameUtils.instance.loadXorBytes(name, 3 + combineBytes(data[0], data[1]), data[2] - 3);
                    splashImage = Image.createImage(data22, 3, data22.length - 3);
                    loading = false;
                } catch (Exception e) {
                    if (name.length() < 3) {
                        name += "a";
                        continue;
                    }
                    loading = false;
                }
            }
            sleepFrame();
            Thread.sleep(2500L);
            splashImage = null;
        } catch (Exception e) {
            running = false;
            return;
        }
        try {
            titleImage = null;
            titleImage = Image.createImage(GameUtils.getImagePath("or"));
            sleepFrame();
            Thread.sleep(2500L);
            titleImage = null;
        } catch (Exception e) {
            running = false;
            return;
        }
        try {
            loadImages();
            // Cell size comes from tile slot 5 and must be read before allocBoard, whose row count
            // depends on cellSize.
            cellWidth = layoutSizes[5][0];
            cellHeight = layoutSizes[5][1];
            cellDraw = cellWidth;
            cellSize = cellHeight;
            dropStep = cellSize / 2;
            allocBoard();
            cellCount = colCount * rowCount;
            blockCells = new Mover[cellCount];
            for (int i = 0; i < cellCount; i++) {
                blockCells[i] = new Mover();
            }
            shadowRows = new int[4];
            bestLevel = new byte[3];
            saveBuffer = new byte[827];
            saveBytes = new byte[23 + colCount * rowCount];
            skinTable = new int[4][3];
            savedGames = new int[3];
            nameBuffer = new char[3][25][8];
            scoreTable = new int[3][25];
            initSkinTable();
            loadState(true);
            resetKeys();
            renderer = new MenuController();
            renderer.attach(this);
            renderer.selectSlot(themeIndex);
            particles = new ParticleSystem();
            particles.setGrid(this);
            fontHelper = BitmapFont.createFont("2", "2");
            fontHelper.charSpacing = 0;
            inputGate = false;
            startPending = false;
            inMenu = true;
            menuOn = true;
            lineFlag = false;
            dropFlag = false;
            pausedFlag = false;
            fadeFlag = true;
            fastForward = false;
            // Initial skin pair 0 and 1 for the bottom banner.
            loadSkin(0, 1);
            flashCounter = 0;
            lastLevel = countLevelBreaks("t2levels");
            bonusActive = false;
            bonusPaused = false;
            hardDropRequest = false;
            pauseRender = false;
            rightX = screenWidth - screenWidth / 10;
            // Popup y below two frame corners and one menu text line.
            statsY = layoutSizes[3][1] * 2 + renderer.font.getLineHeight();
            tickCounter = 0;
        } catch (Exception e) {
            running = false;
        }
    }

    public final char[] currentName() {
        return nameBuffer[lastNameMode][lastNameRow];
    }

    /**
     * Reads this mode's snapshot; when readRecord fails, only the cell area is zeroed and the rest
     * of saveBytes keeps its current bytes. Fields are read in the order saveGame writes them.
     */
    private void loadSave() {
        showWaitPopup();
        if (!GameUtils.readRecord("TETRIS3_" + gameMode, saveBytes)) {
            for (int i = 0; i < colCount * rowCount; i++) {
                saveBytes[i] = 0;
            }
        }
        int pos = 0;
        for (int x = 0; x < rowCount; x++) {
            for (int y = 0; y < 10; y++) {
                boardCells[x][y] = saveBytes[pos++];
            }
        }
        scoreValue = GameUtils.readUnsignedShort(saveBytes, pos);
        pos += 2;
        level = saveBytes[pos++];
        line1Count = saveBytes[pos++];
        line2Count = saveBytes[pos++];
        line3Count = saveBytes[pos++];
        line4Count = saveBytes[pos++];
        bonusCount = saveBytes[pos++];
        rowsCounter = saveBytes[pos++];
        fallSpeed = saveBytes[pos++];
        playTime = GameUtils.readUnsignedShort(saveBytes, pos);
        pos += 2;
        totalRows = GameUtils.readUnsignedShort(saveBytes, pos);
        // calcDropDelay also recomputes fallSpeed from level, replacing the value just read.
        dropDelay = calcDropDelay(level);
        modeState = gameMode;
    }

    /**
     * Mission mode without newRecordFlag writes only when level beats bestLevel and no cheat is
     * active, and then records that level; the layout matches loadSave.
     */
    public final void saveGame() {
        if (!newRecordFlag && gameMode == 1) {
            if (level <= bestLevel[gameMode] || cheatUnlocked) {
                return;
            }
            bestLevel[gameMode] = (byte) level;
        }
        int pos = 0;
        for (int x = 0; x < rowCount; x++) {
            for (int y = 0; y < 10; y++) {
                saveBytes[pos++] = boardCells[x][y];
            }
        }
        pos = GameUtils.writeUnsignedShort(scoreValue, saveBytes, pos);
        saveBytes[pos++] = (byte) level;
        saveBytes[pos++] = (byte) line1Count;
        saveBytes[pos++] = (byte) line2Count;
        saveBytes[pos++] = (byte) line3Count;
        saveBytes[pos++] = (byte) line4Count;
        saveBytes[pos++] = (byte) bonusCount;
        saveBytes[pos++] = (byte) rowsCounter;
        saveBytes[pos++] = (byte) fallSpeed;
        pos = GameUtils.writeUnsignedShort(playTime, saveBytes, pos);
        GameUtils.writeUnsignedShort(totalRows, saveBytes, pos);
        showWaitPopup();
        GameUtils.writeRecord("TETRIS3_" + gameMode, saveBytes);
        // Marks this mode as having a snapshot, which saveState stores.
        savedGames[gameMode] = 1;
    }

    /**
     * Loads skin images "u" + first and "u" + second into slots 0 and 1; any failure turns
     * useImages off, which also stops later calls here.
     */
    private final void loadSkin(int first, int second) {
        if (!useImages) {
            return;
        }
        if (!GameUtils.loadImage(images, layoutSizes, 0, "u" + first)) {
            useImages = false;
        }
        if (!GameUtils.loadImage(images, layoutSizes, 1, "u" + second)) {
            useImages = false;
        }
        if (!useImages) {
            return;
        }
        for (int i = 0; i < 2; i++) {
            layoutSizes[i][4] = 7;
            GameUtils.normalizeSize(layoutSizes, i);
        }
        flashCounter = 0;
    }

    /**
     * Fills the 11 image slots: 3 for drawFrame, 4 for drawSidePanelBorder, 5 the cell tiles with
     * a second name as fallback, 6 and 7 the bottom and top banners, 8 the stat rows, 9 their
     * icons and 10 the background. GameUtils.opaqueCopy is set before the loads.
     */
    private final void loadImages() {
        images = new Image[11];
        layoutSizes = new int[11][6];
        loadedImages = true;
        smallScreen = false;
        GameUtils.opaqueCopy = true;
        GameUtils.loadImage(images, layoutSizes, 2, "ar");
        GameUtils.loadImage(images, layoutSizes, 3, "m4");
        GameUtils.loadImage(images, layoutSizes, 4, "m5");
        GameUtils.opaqueCopy = true;
        if (!GameUtils.loadImage(images, layoutSizes, 5, "l0")) {
            GameUtils.loadImage(images, layoutSizes, 5, "l1");
        }
        useImages = true;
        // Screens narrower than 176 pixels use the small layout without images.
        if (screenWidth < 176) {
            smallScreen = true;
            useImages = false;
        }
        for (int i = 0; i < 4; i++) {
            if (i + 1 <= 3) {
                GameUtils.opaqueCopy = true;
            }
            // Without the first banner the small layout is used; a later banner missing clears
            // loadedImages, which turns off tickAnimation and the preview slide.
            if (!GameUtils.loadImage(images, layoutSizes, 6 + i, "g" + (i + 1))) {
                if (i != 0) {
                    loadedImages = false;
                    break;
                }
                useImages = false;
                smallScreen = true;
            }
        }
        themeCount = 0;
        hasThemes = true;
        // Counts background themes by loading s01, s02 and so on into slot 10 until one fails, at
        // most 20; the last one loaded stays in the slot.
        for (int i = 0; i < 20; i++) {
            String text;
            if (i < 9) {
                text = "s0" + (i + 1);
            } else {
                text = "s" + (i + 1);
            }
            GameUtils.opaqueCopy = true;
            if (!GameUtils.loadImage(images, layoutSizes, 10, text)) {
                break;
            }
            themeCount++;
        }
        if (themeCount == 0) {
            hasThemes = false;
            backgroundsOn = false;
        }
        layoutSizes[0][4] = 7;
        layoutSizes[1][4] = 7;
        layoutSizes[2][4] = 8;
        layoutSizes[3][4] = 4;
        layoutSizes[3][5] = 4;
        layoutSizes[4][4] = 2;
        layoutSizes[5][4] = 7;
        layoutSizes[9][4] = 3;
        for (int i = 0; i < 11; i++) {
            if (images[i] != null) GameUtils.normalizeSize(layoutSizes, i);
        }
        // The dashed-line palette is derived from two pixels of the frame image.
        int[] buffer = new int[2];
        int[][] colorFlags = new int[3][4];
        int[] shifts = new int[]{16, 8, 0, 24};
        paletteSize = 4;
        palette = new int[paletteSize];
        // Reads two side-by-side pixels of the frame image's top row starting at x = 2 * tile
        // width - 1; the shifts 16, 8, 0 and 24 split each into red, green, blue and alpha.
        images[3].getRGB(buffer, 0, 2, layoutSizes[3][0] * 2 - 1, 0, 2, 1);
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 4; j++) {
                colorFlags[i][j] = buffer[i] >> shifts[j] & 0xff;
            }
        }
        for (int i = 0; i < 4; i++) {
            // Half the per-channel difference; palette 1 and 2 both sit near the midpoint, e.g.
            // red 101 and 200 give 150 and 151.
            colorFlags[2][i] = (colorFlags[1][i] - colorFlags[0][i]) / 2;
        }
        palette[0] = buffer[0];
        palette[1] = 0xFF000000 + (((colorFlags[0][0] + colorFlags[2][0]) & 0xff) << 16) + (((colorFlags[0][1] + colorFlags[2][1]) & 0xff) << 8) + (((colorFlags[0][2] + colorFlags[2][2]) & 0xff) << 0);
        palette[2] = 0xFF000000 + (((colorFlags[1][0] - colorFlags[2][0]) & 0xff) << 16) + (((colorFlags[1][1] - colorFlags[2][1]) & 0xff) << 8) + (((colorFlags[1][2] - colorFlags[2][2]) & 0xff) << 0);
        palette[3] = buffer[1];
    }

    /**
     * With keepGame it reads the settings record first and falls back to resetGameState; without
     * it, it re-parses saveBuffer as it is.
     */
    private final void loadState(boolean keepGame) {
        if (keepGame) {
            showWaitPopup();
            if (!GameUtils.readRecord("TETRIS3", saveBuffer)) {
                resetGameState();
                return;
            }
        }
        int pos = 0;
        soundOn = saveBuffer[pos++] == 1;
        difficulty = saveBuffer[pos++];
        lastNameRow = saveBuffer[pos++];
        lastNameMode = saveBuffer[pos++];
        themeIndex = saveBuffer[pos++];
        vibrationOn = saveBuffer[pos++] == 1;
        shadowOn = saveBuffer[pos++] == 1;
        backgroundsOn = saveBuffer[pos++] == 1;
        for (int i = 0; i < 3; i++) {
            bestLevel[i] = saveBuffer[pos++];
        }
        for (int i = 0; i < 3; i++) {
            savedGames[i] = saveBuffer[pos++];
        }
        // Scores start at the fixed offset 49 whatever precedes them.
        pos = 49;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 25; j++) {
                scoreTable[i][j] = GameUtils.readUnsignedShort(saveBuffer, pos);
                pos += 2;
            }
        }
        // Names are stored as single bytes; values from 192 map back to Cyrillic letters.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 25; j++) {
                for (int k = 0; k < 8; k++) {
                    int flag = saveBuffer[pos++];
                    // The signed byte is widened to 0..255 first; e.g. 192 becomes 192 + 848 =
                    // 1040, the inverse of saveState.
                    if (flag < 0) {
                        flag = 256 + flag;
                    }
                    if (flag >= 192) {
                        flag += 848;
                    }
                    nameBuffer[i][j][k] = (char) flag;
                }
            }
        }
    }

    /**
     * Inserts scoreValue into this mode's table and opens name entry; a zero score, or one when
     * the last row already holds an equal or higher score, returns to the menu.
     */
    private final void insertScore() {
        nameEntryActive = false;
        if (scoreValue == 0) {
            showMenu();
            return;
        }
        int row;
        // Scans from the last row up for the first non-zero score not below the new one, and the
        // new score goes just under it. E.g. a table of 50, 30, 0 and score 40 give row 1; no such
        // row leaves -1, which becomes 0.
        for (row = scoreRows - 1; row >= 0; row--) {
            if (scoreTable[gameMode][row] >= scoreValue && scoreTable[gameMode][row] != 0) {
                row++;
                break;
            }
        }
        if (row == -1) row++;
        if (row < scoreRows && row >= 0) {
            insertRow = row;
            nameEntryActive = true;
            // Moves lower entries down one row, dropping the last; lastNameRow follows its entry
            // as it moves.
            for (int j = scoreRows - 1; j > insertRow; j--) {
                if (lastNameRow == j) {
                    lastNameRow++;
                }
                scoreTable[gameMode][j] = scoreTable[gameMode][j - 1];
                GameUtils.copyChars(nameBuffer[gameMode][j], nameBuffer[gameMode][j - 1], 8);
            }
            scoreTable[gameMode][insertRow] = scoreValue;
            // Screen 10 takes the name, and setName stores it into insertRow.
            renderer.openScreen(10);
            inputGate = false;
            startPending = false;
            menuOn = true;
            inMenu = true;
            return;
        }
        showMenu();
    }

    /**
     * One game step per loop pass, run only while inputGate is set: counts play time, runs the
     * skin flash, then the phase state machine, and finally plays one sound for this step.
     */
    private final void updateGame() {
        // Nothing advances while the loading flash is shown.
        if (lineAnim) {
            return;
        }
        if (phase == 0 || phase == 3 || phase == 4) {
            // playTime counts seconds spent in play and in the clear animations by summing
            // frameTime.
            if (secondTimer >= 1000) {
                secondTimer = 0;
                playTime++;
                blinkCounter++;
            }
            secondTimer += frameTime;
        }
        tickCounter += GameUtils.getElapsedInt();
        // The skin flash advances a frame every 100 ms. When bonusPaused is set it skips phase 10;
        // otherwise it also runs there and the step ends early, so phase 10 waits until the flash
        // is over.
        if (useImages && (bonusActive && bonusPaused && phase != 10 || bonusActive && !bonusPaused)) {
            bonusTimer += GameUtils.getElapsedInt();
            if (bonusTimer > 100) {
                flashCounter++;
                if (flashCounter >= 7) {
                    flashCounter = 0;
                    comboCount--;
                    if (comboCount <= 0) {
                        bonusActive = false;
                    }
                }
                bonusTimer = 0;
            }
            if (phase == 10) {
                return;
            }
        }
        int fallFrames = 0;
        int pieceHeight = cellSize >> 1;
        // e.g. fallSpeed 20 allows 400 ms between drops.
        dropLimit = fallSpeed * 20;
        if (loadedImages) {
            tickAnimation();
        }
        switch (phase) {
            case 0:
                // A hard drop takes two half-cell steps per frame until the piece lands, then
                // clears the request.
                if (hardDropRequest) {
                    dropTimer = 0;
                    for (int i = 0; i < 2; i++) {
                        if (tryDrop()) {
                            dropFlag = true;
                            hardDropRequest = false;
                            break;
                        }
                    }
                } else if (!fastDrop) {
                    // Normal fall: elapsed time builds up to dropLimit, then one half-cell step.
                    if (dropTimer < dropLimit) {
                        dropTimer += GameUtils.getElapsedInt();
                    } else if (tryDrop()) {
                        dropFlag = true;
                        break;
                    }
                } else if (tryDrop()) {
                    dropFlag = true;
                    break;
                }
                // A landing that left phase 0 hides the piece until the next spawn.
                if (phase != 0) {
                    needsRedraw = false;
                }
                break;
            // Row vanish: every 10 ms each marked Mover, timerB above timerA, loses half a cell of
            // timerB; e.g. with cellSize 16 the first cleared row, timerA 121, goes after one tick
            // and the next, 116, after two. A finished Mover is moved to the top row of its column
            // as an empty cell and the ones above shift down a slot.
            case 3:
                clearTimer += GameUtils.getElapsedInt();
                if (clearTimer >= 10) {
                    for (int i = 0; i < rowCount; i++) {
                        for (int j = 0; j < colCount; j++) {
                            Mover block = blockCells[i * colCount + j];
                            if (block.timerB > block.timerA) {
                                block.timerB -= pieceHeight;
                                fallFrames++;
                                if (block.timerB <= block.timerA) {
                                    for (int k = i; k < rowCount - 1; k++) {
                                        blockCells[k * colCount + j] = blockCells[(k + 1) * colCount + j];
                                    }
                                    int lastRow = rowCount - 1;
                                    blockCells[lastRow * colCount + j] = block;
                                    block.posX = (short) (cellWidth * j);
                                    block.posY = (short) (cellHeight * lastRow);
                                    block.targetY = block.posY;
                                    block.state = 0;
                                    block.timerA = 126;
                                    block.timerB = 126;
                                }
                            }
                        }
                    }
                    // When no Mover is still vanishing, phase moves to the settle step 4 that
                    // markCell queued.
                    if (fallFrames == 0) {
                        phase = nextPhase;
                        nextPhase = 0;
                    }
                    clearTimer = 0;
                }
                break;
            // Settle: every 10 ms each Mover above its target moves by direction times half a
            // cell, clamped at targetY; the others are snapped to it.
            case 4:
                animating = false;
                lockTimer += GameUtils.getElapsedInt();
                if (lockTimer >= 10) {
                    for (int i = 0; i < rowCount; i++) {
                        for (int j = 0; j < colCount; j++) {
                            Mover block = blockCells[i * colCount + j];
                            if (block.posY > block.targetY) {
                                fallFrames++;
                                block.posY += block.direction * pieceHeight;
                                if (block.posY < block.targetY) block.posY = block.targetY;
                            } else {
                                block.posY = block.targetY;
                                block.direction = 0;
                            }
                        }
                    }
                    // Once all have settled, finishLine applies the scoring rules; phase becomes
                    // nextPhase, 0 unless stepLineClear queued level-up phase 13.
                    if (fallFrames == 0) {
                        finishLine();
                        phase = nextPhase;
                        nextPhase = clearBonus ? 5 : 13;
                        needsRedraw = true;
                        animating = true;
                        updateShadow();
                    }
                    lockTimer = 0;
                }
                break;
            // Game over: loss skins and sound 0, then particles if enabled, ending in phase 15.
            case 5:
                pickSkins(true, false);
                playSoundNow(0);
                if (!effectsOn) {
                    phase = 15;
                    break;
                }
                phase = 6;
                nextPhase = 15;
                break;
            // Effects step: a particle mode from randomInt(3) runs in phase 9, then nextPhase
            // follows; without effects it goes straight to nextPhase.
            case 6:
                if (effectsOn) {
                    int mode = GameUtils.randomInt(3);
                    particles.setMode(mode);
                    phase = 9;
                    animating = false;
                    break;
                }
                phase = nextPhase;
                break;
            // Intro: particle mode 102 starts, phase moves to nextPhase (9 from resumeGame and
            // tickAnimation), and nextPhase 0 resumes play after the particles; help for the mode
            // appears once when helpPending is set.
            case 7: {
                if (introFlag) {
                    particles.setMode(102);
                    phase = nextPhase;
                    nextPhase = 0;
                    animating = false;
                    showBonus = true;
                } else {
                    phase = 0;
                }
                String txt;
                // A null text skips the alert.
                if (helpPending && (txt = GameUtils.instance.decodeText("help_" + (gameMode + 1))) != null) {
                    renderer.showAlert(screenWidth >> 1, screenHeight >> 1, screenWidth - (screenWidth >> 2), screenHeight - (screenHeight >> 1), txt);
                    helpPending = false;
                }
                break;
            }
            // Waits for the particle system; entering play turns the shadow back on.
            case 9:
                if (!particles.isRunning()) {
                    phase = nextPhase;
                    if (phase == 0) {
                        animating = true;
                    }
                    break;
                }
                particles.tick();
                break;
            // Restarts play with resumeGame(true); in mission mode that reloads the level now held
            // in level.
            case 10:
                resumeGame(true);
                break;
            // Score entry after a loss.
            case 12:
                insertScore();
                break;
            // Level up: level skins and sound 3, then particles if enabled, ending in phase 14,
            // which opens popup 1 and moves on to phase 10.
            case 13:
                pickSkins(false, true);
                playSoundNow(3);
                if (!effectsOn) {
                    phase = 14;
                    break;
                }
                phase = 6;
                nextPhase = 14;
                break;
            case 14:
                phase = 10;
                renderer.openPopup(1, statsY);
                break;
            case 15:
                phase = 12;
                renderer.openPopup(2, statsY);
                break;
            default:
                break;
        }
        // A line-clear sound wins over a drop sound in the same step.
        if (lineFlag) {
            playSoundNow(1);
        } else if (dropFlag) {
            playSoundNow(2);
        }
        lineFlag = false;
        dropFlag = false;
    }

    public final void endAll() {
        showMenu();
    }

    /**
     * Stores the chosen name only when insertScore opened entry, and remembers it as the last
     * name; screen 4 opens either way.
     */
    public final void setName(char[] selectedName) {
        if (nameEntryActive) {
            for (int j = 0; j < 8; j++) {
                nameBuffer[gameMode][insertRow][j] = selectedName[j];
            }
            lastNameRow = (byte) insertRow;
            lastNameMode = (byte) gameMode;
        }
        renderer.openScreen(4);
    }

    /**
     * Draws one frame of play. During the loading flash it fills black, draws bar step flashStep
     * and sleeps; after ten steps it ends the flash and releases renderer images.
     */
    private final void renderGame(Graphics g) {
        if (lineAnim) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            flashStep++;
            if (flashStep > 10) {
                flashStep = 0;
                lineAnim = false;
                renderer.releaseImages(true);
                try {
                    Thread.sleep(flashDelay);
                } catch (Exception e) {
                }
                return;
            }
            renderer.drawLoadingBar(g, flashStep);
            try {
                Thread.sleep(flashDelayLong);
            } catch (Exception e) {
            }
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawBackground(g);
        switch (gameMode) {
            case 0:
            case 2:
                if (!smallScreen)
                    drawEndlessPanel(g);
                else
                    drawEndlessPanelSmall(g);
                break;
            case 1:
                if (!smallScreen)
                    drawMissionPanel(g);
                else
                    drawMissionPanelSmall(g);
                break;
            default:
                break;
        }
        // The board is centred in the width left of the panel; e.g. width 176, panelWidth 56 and
        // ten 10-pixel cells give x 10.
        int rawWidth = screenWidth - panelWidth;
        int size = colCount * cellDraw;
        int x = (rawWidth - size) / 2;
        boardX = x;
        // boardY is recomputed here every frame; pieces and Movers are drawn relative to it.
        boardY = screenHeight - cellSize - (cellSize >> 2);
        int boardBottom = boardY + cellSize;
        g.setClip(0, 0, screenWidth, screenHeight);
        // Dashed board walls and floor.
        drawDashedLine(g, x - 1, 0, boardBottom, true, false);
        drawDashedLine(g, x + size, 0, boardBottom, true, true);
        drawDashedLine(g, x - 1, boardY + cellSize, rawWidth - x * 2, false, true);
        // The background is centred, bottom-aligned with the floor row and clipped to the board.
        if (backgroundsOn && themeCount > 0) {
            int drawX = x + (size - images[10].getWidth()) / 2;
            int drawY2 = boardY - images[10].getHeight() + cellSize;
            if (drawY2 < 0) drawY2 = 0;
            g.setClip(x, drawY2, size, boardBottom);
            g.drawImage(images[10], drawX, drawY2, Graphics.TOP | Graphics.LEFT);
        }
        if (!pauseRender && needsRedraw) {
            // Shadow: a strip along the bottom of each landing cell, 2 pixels thick on screens
            // wider than 220, else 1.
            if (animating && shadowOn) {
                g.setColor(0xffffff);
                for (int i = 0; i < shadowCount; i++) {
                    int shadowX = boardX + (shadowStartCol + i) * cellWidth;
                    int shadowY = boardY - shadowRows[i] * cellHeight + (cellHeight - 2);
                    if (screenWidth > 220) {
                        g.fillRect(shadowX, shadowY + 0, cellWidth, 2);
                    } else {
                        g.fillRect(shadowX, shadowY + 1, cellWidth, 1);
                    }
                }
            }
            // Falling piece, each cell at its board column and at pixel height pieceY plus its row
            // offset from the pivot.
            for (int i = minRow; i < pieceSize; i++) {
                for (int j = minCol; j < pieceSize; j++) {
                    if (pieceShape[i][j] > 0) {
                        drawTile(g, boardX + (pieceCol - pieceOffsetX + j) * cellWidth,
                                boardY - (pieceY + (pieceOffsetY - i) * cellHeight),
                                colorIndex[pieceQueue[0]], 0, 5);
                    }
                }
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        // Settled blocks from the Movers, state minus one picking the tile, drawn from the last
        // index down.
        if (showBonus) {
            for (int j = cellCount - 1; j >= 0; j--) {
                if (blockCells[j].state > 0) {
                    drawTile(g, boardX + blockCells[j].posX,
                            boardY - blockCells[j].posY,
                            blockCells[j].state - 1, 0, 5);
                }
            }
        }
    }

    /**
     * Mission mode replays the current level at once without the loading flash; other modes
     * restart from level 0 through startModeFromMenu. In both cases help is suppressed and input
     * returns to play.
     */
    public final void restartLevel() {
        if (gameMode == 1) {
            startLevelPlay(level);
            lineAnim = false;
        } else {
            level = 0;
            scoreValue = 0;
            totalRows = 0;
            startModeFromMenu(gameMode);
        }
        helpPending = false;
        resumeMenu();
    }

    /**
     * Writes settings, best levels, saved flags, scores and names into saveBuffer in loadState's
     * order; the record store is written only when saveToDb is true.
     */
    public final void saveState(boolean saveToDb) {
        int pos = 0;
        saveBuffer[pos++] = (byte) (soundOn ? 1 : 0);
        saveBuffer[pos++] = difficulty;
        saveBuffer[pos++] = lastNameRow;
        saveBuffer[pos++] = lastNameMode;
        saveBuffer[pos++] = themeIndex;
        saveBuffer[pos++] = (byte) (vibrationOn ? 1 : 0);
        saveBuffer[pos++] = (byte) (shadowOn ? 1 : 0);
        saveBuffer[pos++] = (byte) (backgroundsOn ? 1 : 0);
        for (int i = 0; i < 3; i++) {
            saveBuffer[pos++] = bestLevel[i];
        }
        for (int i = 0; i < 3; i++) {
            saveBuffer[pos++] = (byte) savedGames[i];
        }
        pos = 49;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 25; j++) {
                pos = GameUtils.writeUnsignedShort(scoreTable[i][j], saveBuffer, pos);
            }
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 25; j++) {
                for (int k = 0; k < 8; k++) {
                    char flag = nameBuffer[i][j][k];
                    // Capital Cyrillic letters U+0410 to U+042F are stored as 192 to 223; other
                    // characters keep only their low byte.
                    if (flag >= 0x0410 && flag <= 0x042F) {
                        saveBuffer[pos] = (byte) (flag - 848);
                    } else {
                        saveBuffer[pos] = (byte) flag;
                    }
                    pos++;
                }
            }
        }
        if (saveToDb) {
            showWaitPopup();
            GameUtils.writeRecord("TETRIS3", saveBuffer);
        }
    }

    public final void setNormalDifficulty(boolean selectedValue) {
        difficulty = (byte) (selectedValue ? 1 : 0);
    }

    /**
     * Recomputes at once so the shadow is right as soon as it is shown.
     */
    public final void setShadow(boolean selectedValue) {
        shadowOn = selectedValue;
        if (shadowOn)
            updateShadow();
    }

    private void showMenu() {
        inputGate = false;
        startPending = false;
        inMenu = true;
        menuOn = true;
        renderer.openScreen(1);
    }

    /**
     * Caps at 25, the size of the score and name tables.
     */
    public final void setScoreRows(int rows) {
        if (rows > 25) {
            scoreRows = 25;
            return;
        }
        scoreRows = rows;
    }

    /**
     * Turning sound on plays sound 4 straight away; turning it off stops the tracks.
     */
    public static void setSound(boolean flag) {
        soundOn = flag;
        if (soundOn) {
            playSoundNow(4);
            return;
        }
        releaseSound();
    }

    public static void setVibration(boolean flag) {
        vibrationOn = flag;
    }

    /**
     * Shows the canvas and starts the game thread, which then runs run().
     */
    final void startApp() {
        Display.getDisplay(MainMidlet.app).setCurrent(this);
        gameThread.start();
    }

    public final int getSkinValue(int tileId, int coord) {
        return layoutSizes[tileId][coord];
    }

    /**
     * Mover positions count upward from the board bottom, so cellY subtracts from boardY.
     */
    public final int cellX(Mover block) {
        return boardX + block.posX;
    }

    public final int cellY(Mover block) {
        return boardY - block.posY;
    }

    /**
     * Formats seconds as mm:ss with two-digit fields, e.g. 125 gives "02:05"; minutes beyond 99
     * print in full.
     */
    private static String formatTime(int seconds) {
        int minutes = seconds / 60;
        if (minutes < 0) {
            minutes = 0;
        }
        StringBuffer temp = new StringBuffer();
        if (minutes < 10) {
            temp.append(0);
        }
        temp.append(minutes);
        temp.append(":");
        int sec = seconds - minutes * 60;
        if (sec < 10) {
            temp.append(0);
        }
        temp.append(sec);
        return temp.toString();
    }

    public final void hideNotify() {
        super.hideNotify();
    }

    /**
     * Gives a cleared cell its vanish threshold and switches to the row animation, phase 3 then 4,
     * so any full row starts the animation.
     */
    private final void markCell(int x, int y, int value) {
        blockCells[y * colCount + x].timerA = (byte) value;
        phase = 3;
        nextPhase = 4;
    }

    /**
     * Fixed image numbers: pickSkins uses [0][2] with [2][2] on a loss, [1][2] with [3][2] on a
     * level-up, and other pairs by clear size.
     */
    private final void initSkinTable() {
        skinTable[0][0] = 8;
        skinTable[0][1] = 2;
        skinTable[0][2] = 11;

        skinTable[1][0] = 10;
        skinTable[1][1] = 4;
        skinTable[1][2] = 0;

        skinTable[2][0] = 9;
        skinTable[2][1] = 3;
        skinTable[2][2] = 6;

        skinTable[3][0] = 7;
        skinTable[3][1] = 5;
        skinTable[3][2] = 1;
    }

    public final void resetKeys() {
        lastKey = 0;
        lastKeyCode = 0;
        keyReleased = true;
        keyLatched = false;
        keyDown = false;
    }

    /**
     * Maps codes -1, -2, -3 and -4 to keys 2, 8, 4 and 6, -5 and -6 to 5, and -7 to the pause key,
     * so the rest of the code only checks digit keys.
     */
    protected final void keyPressed(int keyCode) {
        lastKeyCode = keyCode;
        if (keyCode == -1) keyCode = Canvas.KEY_NUM2;
        if (keyCode == -2) keyCode = Canvas.KEY_NUM8;
        if (keyCode == -3) keyCode = Canvas.KEY_NUM4;
        if (keyCode == -4) keyCode = Canvas.KEY_NUM6;
        if (keyCode == -6 || keyCode == -5) keyCode = Canvas.KEY_NUM5;
        if (keyCode == -7) keyCode = pauseKeyCode;
        // Star, pause and 0 act once per press; every other key may repeat while held.
        if (keyCode != Canvas.KEY_STAR && keyCode != pauseKeyCode && keyCode != Canvas.KEY_NUM0) {
            keyHeld = true;
            keyTapped = false;
        } else {
            keyTapped = true;
            keyHeld = false;
        }
        keyReleased = false;
        lastKey = keyCode;
        keyDown = true;
    }

    /**
     * If handleKeys already saw the press, lastKey clears now; otherwise keyLatched defers the
     * clear until after the press is handled.
     */
    protected final void keyReleased(int keyCode) {
        if (keyReleased) {
            lastKey = 0;
        } else {
            keyLatched = true;
        }
        keyDown = false;
    }

    /**
     * Acts on lastKey: pause toggling, then menu navigation while menuOn, then piece control while
     * inputGate. keyReleased is set first to mark this press as seen.
     */
    private final void handleKeys() {
        keyReleased = true;
        boolean leftkey = false;
        boolean rightkey = false;
        boolean upkey = false;
        boolean downkey = false;
        boolean fireKey = false;
        switch (lastKey) {
            case Canvas.KEY_NUM2:
                upkey = true;
                break;
            case Canvas.KEY_NUM4:
                leftkey = true;
                break;
            case Canvas.KEY_NUM5:
                fireKey = true;
                break;
            case Canvas.KEY_NUM6:
                rightkey = true;
                break;
            case Canvas.KEY_NUM8:
                downkey = true;
                break;
            default:
                break;
        }
        // Star, or 5 while paused, toggles pause unless an alert is open; in a menu the key is
        // swallowed. Pausing opens popup 3 and hands input to it.
        if (!renderer.alertOpen && (lastKey == Canvas.KEY_STAR || fireKey && pausedFlag)) {
            if (!menuOn) {
                pausedFlag = !pausedFlag;
                if (pausedFlag) {
                    inputGate = false;
                    inMenu = true;
                    renderer.openPopup(3, statsY);
                    menuOn = false;
                    return;
                }
                renderer.popupOpen = false;
                inputGate = true;
                inMenu = false;
            }
            return;
        }
        try {
            if (menuOn) {
                // Keys are ignored while the renderer advances on its own.
                if (renderer.autoAdvance) {
                    return;
                }
                // Key sequence on screen 7 unlocks the level cheats.
                if (renderer.screenId == 7) {
                    if (rightArmed && lastKeyCode == Canvas.KEY_NUM5) {
                        cheatUnlocked = true;
                    }
                    if (leftArmed && lastKeyCode == Canvas.KEY_NUM2) {
                        rightArmed = true;
                    } else {
                        rightArmed = false;
                    }
                }
                leftArmed = false;
                // Fire acts once per press until resetInputFlags runs.
                if (fireKey && !keyWasDown) {
                    keyWasDown = true;
                } else {
                    fireKey = false;
                }
                if (fireKey) {
                    renderer.handleKey(0);
                }
                // Pound acts once per press; on screen 7 it arms the key sequence instead of
                // reaching the menu.
                if (lastKey == Canvas.KEY_POUND && !hashPressed) {
                    if (lastKeyCode == Canvas.KEY_POUND && renderer.screenId == 7) {
                        leftArmed = true;
                    } else {
                        renderer.handleKey(1);
                        hashPressed = true;
                    }
                }
                // Up and down step through items; left and right call moveUp and moveDown.
                if (upkey) {
                    renderer.movePrevious();
                }
                if (downkey) {
                    renderer.moveNext();
                }
                if (leftkey) {
                    renderer.moveUp();
                }
                if (rightkey) {
                    renderer.moveDown();
                }
                return;
            }

            if (inputGate) {
                // Piece keys only work in phase 0: 5 or 2 rotate once per press, 0 requests a hard
                // drop, 4 and 6 move, and 8 starts a soft drop.
                if (phase == 0) {
                    if (lastKey == Canvas.KEY_NUM5 || lastKey == Canvas.KEY_NUM2) {
                        if (!softDropLock) {
                            tryRotate();
                        }
                        softDropLock = true;
                    }
                    switch (lastKey) {
                        case Canvas.KEY_NUM0:
                            hardDropRequest = true;
                            break;
                        case Canvas.KEY_NUM4:
                            moveLeft();
                            break;
                        case Canvas.KEY_NUM6:
                            moveRight();
                            break;
                        default:
                            break;
                    }
                    if (downkey && !pausedLock) {
                        fastDrop = true;
                        pausedLock = true;
                    }
                }
                // Pound or the pause key leaves play for screen 8.
                if (lastKey == Canvas.KEY_POUND || lastKey == pauseKeyCode) {
                    showNameEntry();
                    renderer.openScreen(8);
                }
                switch (lastKey) {
                    // Cheat keys: 3 lowers and 9 raises the level, 7 adds 10 points. In mission
                    // mode a level change resets the goals and goes through phase 13, which
                    // reloads the level; in other modes it only resets modeTimer and the delay.
                    case Canvas.KEY_NUM3:
                        if (cheatUnlocked && phase == 0) {
                            if (gameMode == 1) {
                                resetLines();
                                level--;
                                if (level < 0) level = 0;
                                phase = 13;
                                break;
                            }
                            modeTimer = 0;
                            level--;
                            if (level < 0) level = 0;
                            dropDelay = calcDropDelay(level);
                        }
                        return;
                    case Canvas.KEY_NUM7:
                        if (cheatUnlocked) {
                            scoreValue += 10;
                        }
                        break;
                    case Canvas.KEY_NUM9:
                        if (cheatUnlocked && phase == 0) {
                            if (gameMode == 1) {
                                resetLines();
                                level++;
                                blinkLevel = 15;
                                phase = 13;
                                break;
                            }
                            modeTimer = 0;
                            level++;
                            blinkLevel = 15;
                            dropDelay = calcDropDelay(level);
                        }
                        return;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Handles the current key, then drops it if it was already released, so a short tap acts
     * exactly once.
     */
    private final void pollKeys() {
        handleKeys();
        if (keyLatched) {
            lastKey = 0;
            keyLatched = false;
        }
    }

    // Counts the -1 rows that part the levels of a level file: the number of the last level.
    private static int countLevelBreaks(String filename) {
        byte[] randBuffer = GameUtils.instance.loadBytes(filename);
        if (randBuffer == null) {
            return -1;
        }
        int count = 0;
        // Level data is in rows of 10 bytes and only the first byte of a row is tested; a null
        // buffer gives -1.
        for (int i = 0; i < randBuffer.length; i += 10) {
            if (randBuffer[i] == -1) count++;
        }
        return count;
    }

    // Shapes are stored as rows of pieceSize bytes; an all-zero row ends a shape.
    private final void loadShapes(String filename) {
        // Clears all shape rows so shorter shapes leave zeros in unused rows.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 100; j++) {
                shapeData[i][j] = 0;
            }
        }
        int zeroCount = 0;
        shapeCount = 0;
        int row = 0;
        boolean stopAll = false;
        int pos = 0;
        byte[] randBuffer = GameUtils.instance.loadBytes(filename);
        try {
            while (!stopAll) {
                // At the end of the data the loop counts one more shape before stopping.
                if (pos >= randBuffer.length) {
                    stopAll = true;
                }
                if (!stopAll) {
                    zeroCount = 0;
                    for (int j = 0; j < pieceSize; j++) {
                        if (randBuffer[pos + j] == 0) zeroCount++;
                    }
                }
                // A row with any non-zero byte is appended to the current shape in its column
                // block; a zero row closes the shape and starts the next at row 0. A shape taller
                // than four rows throws, which ends loading.
                if (zeroCount != pieceSize && !stopAll) {
                    for (int j = 0; j < pieceSize; j++) {
                        shapeData[row][shapeCount * pieceSize + j] = randBuffer[pos + j];
                    }
                    row++;
                    pos += pieceSize;
                    continue;
                }
                shapeCount++;
                row = 0;
                pos += pieceSize;
            }
        } catch (Exception e) {
        }
        // Colours cycle through the tile count in slot 5; e.g. with a count of 7, shapes 0 to 9
        // get 0 to 6, then 0, 1, 2.
        int val = 0;
        for (int j = 0; j < shapeCount; j++) {
            colorIndex[j] = val++;
            if (val >= getSkinValue(5, 4)) val = 0;
        }
    }

    /**
     * Loads mission level levelNum into the board and sets its goals; returns false for a null
     * buffer, a level number past the last separator, or rows that do not fit.
     */
    private final boolean loadLevel(String filename, int levelNum) {
        byte[][] rowBuffer = new byte[rowCount][10];
        int val = 0;
        byte[] randBuffer = GameUtils.instance.loadBytes(filename);
        if (randBuffer == null) {
            return false;
        }
        int pos = 0;
        try {
            // Level N begins right after the N-th row whose first byte is -1; level 0 begins at
            // the start.
            while (val != levelNum) {
                if (pos >= randBuffer.length) return false;
                if (randBuffer[pos] == -1) val++;
                pos += 10;
            }
            int i = 0;
            // Rows are read until the next separator or the end of data, then reversed so the last
            // file row becomes board row 0; more rows than rowCount throw and return false.
            while (true) {
                for (int j = 0; j < colCount; j++) {
                    rowBuffer[i][j] = randBuffer[pos + j];
                }
                i++;
                pos += colCount;
                if (pos >= randBuffer.length || randBuffer[pos] == -1) {
                    for (int j = 0; j < i; j++) {
                        for (int k = 0; k < colCount; k++) {
                            boardCells[j][k] = rowBuffer[i - j - 1][k];
                        }
                    }
                    setupLevel(levelNum);
                    break;
                }
            }
        } catch (Exception e) {
            return false;
        }
        // Colours start from a random tile and cycle as in loadShapes.
        val = GameUtils.randomInt(shapeCount);
        for (int j = 0; j < shapeCount; j++) {
            colorIndex[j] = val++;
            if (val >= getSkinValue(5, 4)) val = 0;
        }
        return true;
    }

    // Works out the line goals and fall speed for a mission level.
    private final void setupLevel(int levelNum) {
        // Goal types 0 to 3 are single, double, triple and four-row clears. Goal k grows by
        // increment[k]*num every period[k]+1 levels, and increment[k] grows by growth[k]*num every
        // growthPeriod[k]+1 levels.
        int[] period = {0, 4, 6, 10};
        int[] periodCount = {0, 0, 0, 0};
        int[] increment = {1, 2, 0, 0};
        int[] growthPeriod = {40, 50, 50, 45};
        int[] growth = {5, 2, 1, 1};
        int[] growthCount = {0, 0, 0, 0};
        int[] goals = {0, 0, 0, 0};
        int num = 1;
        int t2 = 0;
        int t1 = 0;
        int i = 0;
        int add = 0;
        int c1 = 0;
        int addPeriod = 4;
        fallSpeed = 20;
        // Later levels on difficulty 1 add triple and four-row increments; difficulty 0 doubles
        // num and starts with a shorter drop interval.
        if (difficulty == 1) {
            if (levelNum > 10) increment[2] = 1;
            if (levelNum > 20) increment[3] = 1;
        }
        if (difficulty == 0) {
            num = 2;
            fallSpeed = 18;
        }
        if (levelNum > 45) num++;
        if (levelNum == 4) increment[0] = 2;
        // The first four levels use short periods and large increments, and each keeps one goal
        // type.
        if (levelNum < 4) {
            addPeriod = 0;
            period[0] = 0;
            period[1] = 1;
            period[2] = 2;
            period[3] = 3;
            increment[0] = 5;
            increment[1] = 2;
            increment[2] = 1;
            increment[3] = 1;
        }
        int selected = -1;
        // Above level 30 one random goal type is dropped from the final level's goals.
        if (levelNum > 30) {
            selected = GameUtils.randomInt(4);
        }
        // The last level has fixed goals and speed.
        if (levelNum == lastLevel) {
            if (difficulty == 1) {
                goals[0] = 1;
                goals[1] = 2;
                goals[2] = 3;
                goals[3] = 4;
                fallSpeed = 10;
            } else {
                goals[0] = 0;
                goals[1] = 9;
                goals[2] = 9;
                goals[3] = 9;
                fallSpeed = 8;
            }
            line1Count = goals[0];
            line2Count = goals[1];
            line3Count = goals[2];
            line4Count = goals[3];
            return;
        }
        // One pass per level up to levelNum. E.g. level 0 on difficulty 1 adds 5 to type 0 and
        // keeps only that type: 5 single clears. Level 1 then adds 2 to type 1 and keeps only it:
        // 2 double clears.
        while (i <= levelNum) {
            for (int k = 0; k < 4; k++) {
                if (periodCount[k] >= period[k]) {
                    periodCount[k] = 0;
                    goals[k] += increment[k] * num;
                } else {
                    periodCount[k]++;
                }
                if (growthCount[k] >= growthPeriod[k]) {
                    growthCount[k] = 0;
                    increment[k] += growth[k] * num;
                } else {
                    growthCount[k]++;
                }
            }
            if (selected != -1 && i > 30 && i == levelNum) {
                goals[selected] = 0;
            }
            // Every addPeriod+1 levels, every fifth from level 4, the level keeps only goal type
            // add, at least 1 times num; add rotates through the four types.
            if (c1 == addPeriod) {
                if (i == levelNum) {
                    for (int k = 0; k < 4; k++) {
                        if (k != add) {
                            goals[k] = 0;
                        }
                    }
                    if (selected == add) {
                        goals[add] = 1;
                    }
                    if (goals[add] == 0) {
                        goals[add] = 1;
                    }
                    goals[add] *= num;
                }
                if (++add >= 4) {
                    add = 0;
                }
                c1 = 0;
            } else {
                c1++;
            }
            // fallSpeed drops by one every six levels.
            if (t1 == 5) {
                t1 = 0;
                fallSpeed--;
            } else {
                t1++;
            }
            // When the requested level falls on every ninth pass, its remaining goals are divided
            // by three, keeping at least 1.
            if (t2 == 8) {
                t2 = 0;
                if (i == levelNum) {
                    fallSpeed = 6;
                    if (difficulty == 0) {
                        fallSpeed = 5;
                    }
                }
                if (i == levelNum) {
                    for (int k = 0; k < 4; k++) {
                        if (goals[k] > 0) {
                            goals[k] /= 3;
                            if (goals[k] == 0) {
                                goals[k] = 1;
                            }
                        }
                    }
                }
            } else {
                t2++;
            }
            i++;
            // Above level 35 goals 0 and 1 are halved, rounding up, on every pass.
            if (levelNum > 35) {
                goals[0] -= goals[0] / 2;
                goals[1] -= goals[1] / 2;
            }
        }
        // Speed is raised to at least 8 and goals capped at two digits, the width the panel text
        // is measured for.
        if (fallSpeed < 8) fallSpeed = 8;
        for (int k = 0; k < 4; k++) {
            if (goals[k] > 99) goals[k] = 99;
        }
        line1Count = goals[0];
        line2Count = goals[1];
        line3Count = goals[2];
        line4Count = goals[3];
    }

    /**
     * Returns the rows needed to level up from level n, (n+1)*(n+6), a tenth less on difficulty 0;
     * e.g. n 3 gives 36, or 33. It also sets fallSpeed to 20 minus twice the current level, at
     * least 5.
     */
    private final int calcDropDelay(int n) {
        fallSpeed = 20 - level * 2;
        if (fallSpeed < 5) fallSpeed = 5;
        n++;
        n = 5 * n + n * n;
        if (difficulty == 0) n -= n / 10;
        return n;
    }

    /**
     * Modes 0 and 2 level up by rows cleared; mode 1 by goals met.
     */
    private final void finishLine() {
        switch (modeState) {
            case 0:
                stepFall();
                return;
            case 1:
                stepLineClear();
                return;
            case 2:
                stepFall();
                break;
            default:
                break;
        }
    }

    /**
     * Also zeroes the mission goals and resets fallSpeed.
     */
    private final void clearBoard() {
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < colCount; j++) {
                boardCells[i][j] = 0;
            }
        }
        line1Count = line2Count = line3Count = line4Count = 0;
        fallSpeed = 20;
    }

    private final void resetLines() {
        line1Count = line2Count = line3Count = line4Count = bonusCount = 0;
        fallSpeed = 20;
    }

    /**
     * e.g. on level 0 with dropDelay 6, the clear that brings modeTimer to 6 raises the level,
     * resets modeTimer and picks level-up skins; otherwise skins follow the clear size.
     */
    private final void stepFall() {
        if (modeTimer >= dropDelay) {
            level++;
            blinkLevel = 15;
            modeTimer = 0;
            dropDelay = calcDropDelay(level);
            pickSkins(false, true);
            return;
        }
        pickSkins(false, false);
    }

    /**
     * Counts the rows just cleared against the goals, largest set first: e.g. 4 rows with a
     * four-row goal left use one four-row set, and with only a double goal left they use two
     * double sets. Remaining rows count as singles. A goal that changes blinks.
     */
    private final void stepLineClear() {
        if (clearedRows > 3 && line4Count > 0) {
            line4Count -= fourRowSets;
            clearedRows -= fourRowSets * 4;
            blinkLine4 = 9;
        }
        if (clearedRows > 2 && line3Count > 0) {
            line3Count -= threeRowSets;
            clearedRows -= threeRowSets * 3;
            blinkLine3 = 7;
        }
        if (clearedRows > 1 && line2Count > 0) {
            line2Count -= twoRowSets;
            clearedRows -= twoRowSets * 2;
            blinkLine2 = 5;
        }
        if (clearedRows > 0 && line1Count > 0) {
            line1Count -= clearedRows;
            if (line1Count < 0) line1Count = 0;
            blinkLine1 = 3;
        }
        boolean nextLevel = false;
        // All goals at or below zero finish the level: the best level is recorded unless cheats
        // are on, and phase 13 is queued.
        if (line1Count <= 0 && line2Count <= 0 && line3Count <= 0 && line4Count <= 0) {
            nextLevel = true;
        }
        if (nextLevel) {
            blinkLevel = 15;
            level++;
            if (level > bestLevel[gameMode] && !cheatUnlocked) {
                bestLevel[gameMode] = (byte) level;
                if (!newRecordFlag) newRecordFlag = true;
            }
            nextPhase = 13;
            pickSkins(false, true);
            return;
        }
        // pickSkins sees clearedRows after the goal subtractions above.
        pickSkins(false, false);
    }

    /**
     * Turns the shape a quarter clockwise by transposing and then mirroring columns, e.g. cell
     * (0,1) moves to (1,3). The turned shape is kept only if it fits with its own pivot at the
     * same board position.
     */
    private final void rotatePiece() {
        for (int row = 0; row < pieceSize; row++) {
            for (int col = 0; col < pieceSize; col++) {
                rotatedShape[row][col] = pieceShape[col][row];
            }
        }
        for (int row = 0; row < pieceSize; row++) {
            for (int col = 0; col < pieceSize; col++) {
                rotatedTemp[row][col] = rotatedShape[row][pieceSize - 1 - col];
            }
        }
        // Uses the same row rule as tryDrop.
        if (pieceY < 0) pieceY = 0;
        int curValue = pieceY / cellSize;
        if (curValue * cellSize == pieceY) curValue--;
        // Bounds of the candidate are needed for the collision test; the bounds of pieceShape are
        // restored after, whether or not the turn was kept.
        computeBounds(rotatedTemp);
        if (!collides(rotatedTemp, pieceCol, curValue)) {
            for (int row = 0; row < pieceSize; row++) {
                for (int col = 0; col < pieceSize; col++) {
                    pieceShape[row][col] = rotatedTemp[row][col];
                }
            }
        }
        computeBounds(pieceShape);
    }

    /**
     * Lowers the piece half a cell and tests the row it now reaches; on a hit it snaps to the row
     * above, places the piece, scores rows and starts the next piece, returning true. E.g. with
     * cellSize 16, pieceY 48 to 40 tests row 2 and on a hit settles at row 3; 40 to 32 lies on a
     * boundary, so row 1 is tested.
     */
    private final boolean tryDrop() {
        pieceY -= dropStep;
        if (pieceY < 0) pieceY = 0;
        int curValue = pieceY / cellSize;
        if (curValue * cellSize == pieceY) {
            curValue--;
        }
        pieceRow = curValue + 1;
        dropTimer = 0;
        if (collides(pieceShape, pieceCol, curValue)) {
            pieceY = pieceRow * cellSize;
            placePiece(pieceCol, pieceRow);
            scoreLines();
            handleLanding();
            return true;
        }
        return false;
    }

    /**
     * Ten columns, and rows for the screen height plus five, e.g. a 208-pixel screen with 16-pixel
     * cells gives 18 rows.
     */
    private final void allocBoard() {
        colCount = 10;
        rowCount = screenHeight / cellSize + 5;
        boardCells = new byte[rowCount][10];
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < 10; j++) {
                boardCells[i][j] = 0;
            }
        }
        pieceQueue = new int[4];
        pieceShape = new int[4][4];
        nextShapeB = new int[4][4];
        nextShapeC = new int[4][4];
        rotatedShape = new int[4][4];
        rotatedTemp = new int[4][4];
        nextShapeA = new int[4][4];
        shapeData = new byte[4][100];
        colorIndex = new int[25];
    }

    /**
     * Clears the board and queues the intro phase 7.
     */
    private final void startRound() {
        clearBoard();
        fallSpeed = 20;
        nextPhase = 7;
    }

    /**
     * Modes 0 and 1 load one shape file and mode 2 another; pieceSize is set first because
     * loadShapes reads it.
     */
    private final void configureMode(int modeType) {
        pieceSize = 4;
        switch (modeType) {
            case 0:
                loadShapes("cfigures");
                return;
            case 1:
                loadShapes("cfigures");
                return;
            case 2:
                loadShapes("afigures");
                break;
            default:
                break;
        }
    }

    /**
     * Same steps as startRound.
     */
    private final void resetRound() {
        clearBoard();
        fallSpeed = 20;
        nextPhase = 7;
    }

    /**
     * dropDelay is computed from the current level before the mode's own setup.
     */
    private final void startMode(int modeType) {
        fallSpeed = 20;
        this.modeState = modeType;
        modeTimer = 0;
        dropDelay = calcDropDelay(level);
        switch (modeType) {
            case 0:
                resetRound();
                return;
            case 1:
                loadMission();
                return;
            case 2:
                startRound();
                break;
            default:
                break;
        }
    }

    /**
     * A missing level opens screen 7 with autoAdvance, which leaves play and makes handleKeys
     * ignore menu keys.
     */
    private final void loadMission() {
        clearBoard();
        if (!loadLevel("t2levels", level)) {
            inputGate = false;
            startPending = false;
            inMenu = true;
            menuOn = true;
            renderer.autoAdvance = true;
            renderer.openScreen(7);
            return;
        }
        nextPhase = 7;
    }

    // Picks the two side-panel skins that celebrate a clear, loss or level-up.
    private final void pickSkins(boolean gameOver, boolean levelUp) {
        int[] skins = {-1, -1};
        int[] order = new int[]{0, 1};
        // Randomly swaps which slot gets which skin.
        order[0] = GameUtils.randomInt(2);
        order[1] = order[0] == 1 ? 0 : 1;
        boolean picked = false;
        // Clear size, capped at 4, picks the pair; a loss or a level-up overrides it.
        int mode = clearedRows;
        if (mode > 4) mode = 4;
        if (gameOver && !levelUp) {
            skins[order[0]] = skinTable[0][2];
            skins[order[1]] = skinTable[2][2];
            picked = true;
            mode = 0;
        }
        if (levelUp && !gameOver) {
            skins[order[0]] = skinTable[1][2];
            skins[order[1]] = skinTable[3][2];
            picked = true;
            mode = 0;
        }
        switch (mode) {
            case 1:
                skins[order[0]] = skinTable[2][0];
                skins[order[1]] = skinTable[2][1];
                picked = true;
                break;
            case 2:
                skins[order[0]] = skinTable[3][0];
                skins[order[1]] = skinTable[3][1];
                picked = true;
                break;
            case 3:
                skins[order[0]] = skinTable[3][2];
                skins[order[1]] = skinTable[1][1];
                picked = true;
                break;
            case 4:
                skins[order[0]] = skinTable[0][0];
                skins[order[1]] = skinTable[1][0];
                picked = true;
                break;
            default:
                break;
        }
        // e.g. a four-row clear gives five flash cycles of seven frames, at least 3.5 seconds at
        // one frame per 100 ms.
        comboCount = mode;
        if (comboCount == 0) comboCount = 1;
        comboCount++;
        if (picked) {
            loadSkin(skins[0], skins[1]);
            bonusActive = true;
        }
    }

    /**
     * Runs the mode's scoring, which also clears rows; returns true while phase is still 0, that
     * is when no row was full.
     */
    private final boolean scoreLines() {
        switch (modeState) {
            case 0:
                scoreClassicLines();
                break;
            case 1:
                scoreMissionLines();
                break;
            case 2:
                scoreExtendedLines();
                break;
            default:
                break;
        }
        return phase == 0;
    }

    /**
     * n full rows score n*(n+1), doubled on difficulty 0; e.g. four rows give 20 or 40.
     */
    private final void scoreExtendedLines() {
        clearFullRows();
        int bonus = clearedRows * (clearedRows + 1);
        if (difficulty == 0) bonus *= 2;
        scoreValue += bonus;
    }

    /**
     * n full rows score n squared, doubled on difficulty 0; e.g. four rows give 16 or 32.
     */
    private final void scoreClassicLines() {
        clearFullRows();
        int bonus = clearedRows * clearedRows;
        if (difficulty == 0) bonus *= 2;
        scoreValue += bonus;
    }

    // Removes full rows from the board and starts the clear animation for each one.
    private final void clearFullRows() {
        int value = 1;
        // row walks the board as it compacts while y counts original rows, so after a full row is
        // removed the same row index is tested again with the row that dropped in.
        int row = 0;
        int y = 0;
        clearedRows = 0;
        twoRowSets = 0;
        threeRowSets = 0;
        fourRowSets = 0;
        // Each further full row vanishes later, with thresholds 121, 116, 111 and so on.
        int startValue = 121;
        for (; y < rowCount; y++) {
            int filled = 0;
            for (int col = 0; col < colCount; col++) {
                if (boardCells[row][col] > 0) {
                    filled++;
                }
            }
            if (filled == colCount) {
                clearedRows++;
                for (int i = 0; i < colCount; i++) {
                    markCell(i, y, startValue);
                    // Movers from original row y upward get a target offset of -value cells, value
                    // being the count of full rows so far including this one.
                    for (int j = y; j < rowCount; j++) {
                        animateCell(i, j, -value);
                    }
                    for (int j = row; j < rowCount - 1; j++) {
                        boardCells[j][i] = boardCells[j + 1][i];
                    }
                    boardCells[rowCount - 1][i] = 0;
                    // Compares the cell that moved into the row with rowsCounter.
                    if (boardCells[row][i] == rowsCounter) {
                        colorMatches++;
                    }
                }
                startValue -= 5;
                value++;
            } else {
                row++;
            }
        }
        if (clearedRows > 0) {
            lineFlag = true;
        }
        modeTimer += clearedRows;
        // e.g. four rows give two pairs, one triple and one four.
        twoRowSets = clearedRows / 2;
        threeRowSets = clearedRows / 3;
        fourRowSets = clearedRows / 4;
        totalRows += clearedRows;
    }

    /**
     * Same rule as the classic mode: n squared, doubled on difficulty 0.
     */
    private final void scoreMissionLines() {
        clearFullRows();
        int bonus = clearedRows * clearedRows;
        if (difficulty == 0) bonus *= 2;
        scoreValue += bonus;
    }

    /**
     * Paints in priority order: splash on white, title, menu (with the board behind it when a
     * round is pending and canContinue is false), then the game. Any exception ends the frame
     * silently.
     */
    public final void paint(Graphics g) {
        try {
            int x, y;
            if (splashImage != null) {
                x = (screenWidth - splashImage.getWidth()) >> 1;
                y = (screenHeight - splashImage.getHeight()) >> 1;
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(splashImage, x, y, Graphics.TOP | Graphics.LEFT);
                return;
            }
            if (titleImage != null) {
                x = (screenWidth - titleImage.getWidth()) >> 1;
                y = (screenHeight - titleImage.getHeight()) >> 1;
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(titleImage, x, y, Graphics.TOP | Graphics.LEFT);
                return;
            }
            if (inMenu) {
                if (!canContinue && startPending) {
                    renderGame(g);
                }
                renderer.paint(g);
                return;
            }
            if (startPending) {
                renderGame(g);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Hands input to the menu layer; the caller opens the screen.
     */
    private void showNameEntry() {
        inputGate = false;
        menuOn = true;
        inMenu = true;
    }

    /**
     * Starts mission mode at a given level: resets counters, builds the level through
     * resumeGame(true), then startNewRound shows the loading flash and lays out the panels.
     */
    public final void startLevelPlay(int levelValue) {
        gameMode = 1;
        this.level = levelValue;
        totalRows = 0;
        scoreValue = 0;
        helpPending = false;
        newRecordFlag = false;
        fastForward = false;
        fadeFlag = false;
        resumeGame(true);
        startNewRound();
    }

    // Shows the waiting popup before record store access.
    private static void showWaitPopup() {
        if (MainMidlet.c.renderer != null) {
            // Remembers whether play was running so input can return to it after the one-frame
            // popup.
            boolean playing = MainMidlet.c.inputGate;
            MainMidlet.c.renderer.openPopup(5, MainMidlet.c.statsY);
            MainMidlet.c.sleepFrame();
            MainMidlet.c.renderer.popupOpen = false;
            MainMidlet.c.canContinue = false;
            if (playing) MainMidlet.c.resumeMenu();
        }
    }

    /**
     * Resets panel slides and blink counters, then sizes the side column and preview slots for the
     * screen and mode, switching to the small layout when the stacked panel would leave less than
     * two cells of height.
     */
    private void computeLayout() {
        topMargin = 9;
        infoLeft = 0;
        infoSide = 0;
        slideOffset = 0;
        leftPanelWidth = 0;
        infoTop = 0;
        slideSpeed = 0;
        slideStage = 0;
        blinkLine1 = 0;
        blinkLine2 = 0;
        blinkLine3 = 0;
        blinkLine4 = 0;
        // Height of the stat rows: three with top margins and three with gaps, e.g. 16-pixel rows,
        // margin 9 and gap 2 give 129 before the banners.
        int height = topMargin + layoutSizes[8][1]
                + (topMargin + layoutSizes[8][1]) * 2
                + (gapHeight + layoutSizes[8][1]) * 3;
        if (!smallScreen) {
            height += layoutSizes[6][1];
        }
        height += layoutSizes[7][1];
        if (screenHeight - height < cellSize * 2) {
            smallScreen = true;
            useImages = false;
        }
        if (!smallScreen) {
            panelWidth = layoutSizes[6][0];
            panelInner = layoutSizes[8][0];
            panelWidthMax = layoutSizes[7][0];
            // Room beside the board is the screen width less ten cells and 8 pixels; a wider panel
            // is narrowed to it and the excess kept in panelOverflow.
            int i = screenWidth - (colCount * cellDraw + 8);
            panelOverflow = 0;
            panelHeight = layoutSizes[7][1];
            // Top panel height is capped at two and a half text lines; the rest becomes
            // panelSlack.
            int panelMinH = fontHelper.getLineHeight() * 2 + (fontHelper.getLineHeight() >> 1);
            if (panelHeight > panelMinH) {
                panelSlack = panelHeight - panelMinH;
                panelHeight = panelMinH;
            }
            if (panelWidth > i) {
                panelOverflow = panelWidth - i;
                panelWidth = i;
                panelInner = i;
                panelWidthMax = i;
            }
            boardTopMargin = panelHeight;
            previewShift = 1;
            if (screenWidth < 240 && screenWidth > 130) {
                previewShift = -1;
            }
            if (gameMode == 1) {
                int panelStep = topMargin + layoutSizes[8][1];
                int panelStep2 = gapHeight + layoutSizes[8][1];
                panelBottom = screenHeight - layoutSizes[6][1] - panelStep - panelStep * 2 - panelStep2 * 4;
                // Mission mode has one preview slot, halfway between the top panel and
                // panelBottom.
                slotY[0] = panelBottom - (panelBottom - boardTopMargin) / 2;
                slotY[1] = 0;
            } else {
                int panelStep = topMargin + layoutSizes[8][1];
                panelBottom = screenHeight - layoutSizes[6][1] - panelStep - panelStep * 2;
                // Endless modes space three slots evenly: e.g. panelBottom 150, top 30 and
                // 16-pixel cells give a gap of 24, slots at 110 and 54, and slot 2 at -2 above the
                // screen, ready to slide in.
                int gap = (panelBottom - boardTopMargin - 3 * cellSize) / 3;
                if (gap < 2) {
                    gap = 2;
                }
                slotY[0] = panelBottom - gap - cellSize;
                slotY[1] = boardTopMargin + gap;
                slotY[2] = slotY[1] - (slotY[0] - slotY[1]);
            }
        } else {
            panelWidth = layoutSizes[8][0];
            panelInner = layoutSizes[8][0];
            panelWidthMax = layoutSizes[7][0];
            panelOverflow = 0;
            int i = screenWidth - (colCount * cellDraw + 4);
            panelHeight = layoutSizes[7][1];
            int panelMinH = fontHelper.getLineHeight() * 2 + (fontHelper.getLineHeight() >> 1);
            if (panelHeight > panelMinH) {
                panelSlack = panelHeight - panelMinH;
                panelHeight = panelMinH;
            }
            if (panelWidth > i) {
                panelOverflow = panelWidth - i;
                panelWidth = i;
                panelInner = i;
                panelWidthMax = i;
            }
            boardTopMargin = panelHeight;
            if (gameMode == 1) {
                if (screenHeight < 160) {
                    topMargin >>= 1;
                }
                int panelStep = topMargin + layoutSizes[8][1];
                int panelStep2 = gapHeight + layoutSizes[8][1];
                panelBottom = screenHeight - panelStep - panelStep2 * 3 - panelStep * 2;
                slotY[0] = panelBottom - (panelBottom - boardTopMargin) / 2 - cellSize;
                slotY[1] = 0;
            } else {
                int panelStep = topMargin + layoutSizes[8][1];
                panelBottom = screenHeight - panelStep - panelStep * 2;
                int gap = (panelBottom - boardTopMargin - 3 * cellSize) / 3;
                if (gap < 2) {
                    gap = 2;
                }
                slotY[0] = panelBottom - gap - cellSize;
                slotY[1] = boardTopMargin + gap;
                slotY[2] = slotY[1] - (slotY[0] - slotY[1]);
            }
            // Small screens without images have no bottom banner, so sliding starts with the top
            // panel.
            if (!useImages) {
                slideStage = 1;
            }
        }
        // Without compactLayout all panels are placed at once and sliding skips to stage 4.
        if (!compactLayout) {
            slideStage = 4;
            if (useImages) {
                leftPanelWidth = layoutSizes[6][0];
            }
            infoTop = layoutSizes[7][1];
            infoLeft = layoutSizes[8][0];
            infoSide = panelWidth;
        }
    }

    /**
     * Continues a saved game: resumeGame(false) restores the snapshot, and startNewRound shows the
     * flash and lays out the panels.
     */
    public final void startModeRecord(int mode, boolean isIndex0) {
        newRecordFlag = true;
        this.gameMode = mode;
        themeIndex = (byte) renderer.selectedSlot;
        if (isIndex0) {
            fastForward = false;
            fadeFlag = false;
        } else {
            fastForward = false;
            fadeFlag = true;
        }
        resumeGame(false);
        startNewRound();
    }

    public final void resumeMenu() {
        inputGate = true;
        menuOn = false;
        inMenu = false;
    }

    /**
     * Big-endian 16-bit value from two bytes, e.g. 0x01 and 0xF4 give 500.
     */
    private static int combineBytes(byte highByte, byte lowByte) {
        return 256 * unsignedByte(highByte) + unsignedByte(lowByte);
    }

    /**
     * Thread body: reads the SiteURL app property and sets hasSite when it exists, loads
     * everything, runs the loop until running is cleared, then saves settings, stops sound and
     * exits.
     */
    public final void run() {
        siteUrl = null;
        try {
            siteUrl = MainMidlet.app.getAppProperty("SiteURL");
        } catch (Exception e) {
        }
        if (siteUrl != null)
            hasSite = true;

        GameUtils.init();
        loadResources();

        keyDown = false;
        repeatFlag = true;
        int heldFor = 0;
        GameUtils.markStart();
        GameUtils.markEnd();
        frameTime = 0;
        while (running) {
            while (running) {
                try {
                    // A short sleep each pass; sleepFrame later pads the pass to at least 47 ms.
                    Thread.sleep(7L);
                } catch (Exception e) {
                }
                GameUtils.markStart();
                long mark = System.currentTimeMillis();
                // Key repeat: a new press is handled at once; a held repeatable key is handled
                // again once 250 ms in play or 700 ms in menus have passed, and since heldFor is
                // not reset it then acts on every pass.
                if (lastKey != 0) {
                    int heldTime;
                    if (inputGate) {
                        heldTime = 250;
                    } else {
                        heldTime = 700;
                    }
                    if (repeatFlag) {
                        pollKeys();
                        keyTapped = false;
                        heldFor = 0;
                        repeatFlag = false;
                    } else {
                        if ((heldFor += GameUtils.getElapsedInt()) >= heldTime && (keyTapped || keyHeld)) {
                            pollKeys();
                            keyTapped = false;
                        }
                        if (!keyDown) {
                            repeatFlag = true;
                            heldFor = 0;
                        }
                    }
                }
                // With no key left, the repeat state and the one-shot latches reset.
                if (lastKey == 0 && !repeatFlag) {
                    repeatFlag = true;
                    heldFor = 0;
                    resetInputFlags();
                }
                // Game logic runs only in play; renderer.update below runs on every pass.
                if (inputGate) {
                    try {
                        updateGame();
                    } catch (Exception e) {
                    }
                }
                if (!running) {
                    break;
                }
                sleepFrame();
                renderer.update();
                GameUtils.markEnd();
                GameUtils.updateElapsed();
                // frameTime feeds the play clock in updateGame.
                frameTime = (int) (System.currentTimeMillis() - mark);
            }
        }
        // Settings are saved only if loading got as far as creating the renderer.
        if (renderer != null) {
            saveState(true);
        }
        try {
            Thread.sleep(10L);
        } catch (Exception e) {
        }
        try {
            Thread.sleep(33L);
        } catch (Exception e) {
        }
        stopSound();
        MainMidlet.exitApp();
    }

    /**
     * Repaints when the canvas becomes visible again.
     */
    public final void showNotify() {
        super.showNotify();
        try {
            sleepFrame();
        } catch (Exception e) {
        }
    }

    /**
     * Sound numbers at or above soundLimit are skipped unless trial, which plays soundLimit
     * itself; the player is created on first use behind the wait popup.
     */
    private static void playSound(int mode, boolean trial) {
        if (!trial && mode >= soundLimit) return;
        if (soundOn) {
            if (MusicPlayer.instance == null) {
                showWaitPopup();
                MusicPlayer.init(MainMidlet.c);
                try {
                    Thread.sleep(33L);
                } catch (Exception e) {
                }
            }
            if (trial) mode = soundLimit;
            MusicPlayer.play(mode);
        }
    }

    public static final void playSoundNow(int mode) {
        playSound(mode, false);
    }

    private static void stopSound() {
        MusicPlayer.stopAll();
    }

    public static void releaseSound() {
        MusicPlayer.stopAllTracks();
    }

    /**
     * New game from the menu: resets level, score and rows, shows help once, builds the mode with
     * resumeGame(true), then calls startNewRound.
     */
    public final void startModeFromMenu(int mode) {
        helpPending = true;
        newRecordFlag = true;
        this.gameMode = mode;
        themeIndex = (byte) renderer.selectedSlot;
        level = 0;
        scoreValue = 0;
        totalRows = 0;
        fastForward = false;
        fadeFlag = false;
        resumeGame(true);
        startNewRound();
    }

    /**
     * Builds play state: loads shapes, starts or restores the mode, picks a background, rebuilds
     * Movers from the board, fills the piece queue and sets the starting phase, then snapshots the
     * game and refreshes the settings buffer.
     */
    private void resumeGame(boolean newGame) {
        renderer.ready = false;
        blinkLevel = 0;
        flashCounter = 0;
        comboCount = 0;
        bonusActive = false;
        try {
            configureMode(gameMode);
        } catch (Exception e) {
        }
        playTime = 0;
        if (newGame) {
            startMode(gameMode);
        } else {
            loadSave();
            fadeFlag = false;
        }
        // Backgrounds are random, except that mission levels cycle through them by level; names
        // are 1-based, e.g. level 12 with 5 themes loads "s03".
        if (themeCount > 0) {
            int value = GameUtils.randomInt(themeCount);
            if (gameMode == 1) {
                for (value = level; value >= themeCount && themeCount > 0; value -= themeCount) {
                }
            }
            String text;
            if (++value < 10) {
                text = "s0" + value;
            } else {
                text = "s" + value;
            }
            if (!GameUtils.loadImage(images, layoutSizes, 10, text)) {
                backgroundsOn = false;
            }
        }
        clearBonus = false;
        phase = 0;
        try {
            // Each Mover takes the position and tile of its cell; the board is always 10 wide
            // here.
            for (int i = 0; i < rowCount; i++) {
                for (int j = 0; j < 10; j++) {
                    Mover block = blockCells[i * 10 + j];
                    block.posX = (short) (cellWidth * j);
                    block.posY = (short) (cellHeight * i);
                    block.targetY = block.posY;
                    block.state = boardCells[i][j];
                    block.timerA = 126;
                    block.timerB = 126;
                }
            }
        } catch (Exception e) {
        }
        // All four queue entries are random before the first spawn shifts the queue.
        try {
            pieceQueue[0] = GameUtils.randomInt(shapeCount);
            pieceQueue[1] = GameUtils.randomInt(shapeCount);
            pieceQueue[2] = GameUtils.randomInt(shapeCount);
            pieceQueue[3] = GameUtils.randomInt(shapeCount);
            spawnNextPiece();
            computeBounds(pieceShape);
        } catch (Exception e) {
        }
        // renderGame recomputes boardX and boardY on every frame, replacing these values.
        boardX = cellWidth;
        boardY = cellHeight * rowCount;
        slideSpeed = 0;
        slideOffset = 0;
        spawnNextPiece();
        hardDropRequest = false;
        needsRedraw = true;
        animating = false;
        softDropLock = false;
        showBonus = false;
        // Without the intro, play starts at once; with it, phase 7 runs first and particles
        // follow. When startNewRound is called next, it replaces the phase with 20 until the
        // panels have slid in.
        if (!introFlag) {
            phase = 0;
            nextPhase = 5;
            startPending = true;
            animating = true;
            showBonus = true;
        } else {
            phase = 7;
            nextPhase = 9;
        }
        // saveGame applies its own mission-mode rule; saveState(false) only refreshes saveBuffer.
        saveGame();
        saveState(false);
    }

    // Slides the side panels in one after another, then animates the next-piece queue.
    private void tickAnimation() {
        // After the one-time 150 ms wait, each call advances the current stage by one step.
        if (idleTimer >= 150) {
            switch (slideStage) {
                case 0:
                    leftPanelWidth += 5;
                    if (leftPanelWidth >= panelWidth) {
                        leftPanelWidth = panelWidth;
                        slideStage = 1;
                    }
                    break;
                case 1:
                    infoTop += 2;
                    if (infoTop >= panelHeight) {
                        infoTop = panelHeight;
                        slideStage = 2;
                    }
                    break;
                case 2:
                    infoLeft += 5;
                    if (infoLeft >= panelInner) {
                        infoLeft = panelInner;
                        slideStage = 3;
                    }
                    break;
                case 3:
                    infoSide += 5;
                    if (infoSide >= panelWidth) {
                        infoSide = panelWidth;
                        slideStage = 4;
                    }
                    break;
                // Stage 4 starts the intro and moves to stage 5, which stays until computeLayout
                // resets it.
                case 4:
                    phase = 7;
                    nextPhase = 9;
                    slideStage = 5;
                    break;
                case 5:
                    // The slide ends once slot 1 passes slot 0; spawnNextPiece then brings in the
                    // next piece and restores the saved phase.
                    if (slideSpeed != 0) {
                        slideOffset += slideSpeed;
                        if (slotY[1] + slideOffset > slotY[0]) {
                            slideSpeed = 0;
                            slideOffset = 0;
                            spawnNextPiece();
                        }
                    }
                    break;
                default:
                    break;
            }
            // Blink counters fall by one per call, so a count of 9 flashes the row over nine
            // calls.
            if (blinkLine4 > 0) {
                blinkLine4--;
                if (blinkLine4 < 0) blinkLine4 = 0;
            }
            if (blinkLine3 > 0) {
                blinkLine3--;
                if (blinkLine3 < 0) blinkLine3 = 0;
            }
            if (blinkLine2 > 0) {
                blinkLine2--;
                if (blinkLine2 < 0) blinkLine2 = 0;
            }
            if (blinkLine1 > 0) {
                blinkLine1--;
                if (blinkLine1 < 0) blinkLine1 = 0;
            }
            if (blinkLevel > 0) {
                blinkLevel--;
                if (blinkLevel < 0) blinkLevel = 0;
            }
            return;
        }
        idleTimer += GameUtils.getElapsedInt();
    }
}
