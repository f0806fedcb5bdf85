/*
 * Drives a MIDP menu system in which a numbered screen id decides what paint draws, how handleKey,
 * moveNext, movePrevious, moveUp and moveDown react, and which soft-key labels slide in at the
 * bottom corners. attach must run first: it binds the GameCanvas2 owner, loads the menu text and
 * images, and computes the layout that every draw method reads. update advances the timed
 * animation (logo swing, blinking frames, label slides, alert delay, auto-scroll) and paint
 * renders the result. Both read and write shared fields such as savedCursors, itemEnabled, the
 * slide positions and the owner's canContinue flag, which paint uses to dim the background only
 * once. Popup dialogs and scrolling alert panels sit on top of the current screen and take over
 * key handling while they are open.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuController {

    // Screen size, copied from the canvas on attach
    public static int screenHeight;
    /**
     * Both screen-size fields are static and written only by attach, from the owner; size tests
     * such as screenHeight > 130 in drawNameEntry or screenHeight < 160 in drawSlotMenu read them,
     * while most drawing reads the owner's own fields.
     */
    public static int screenWidth;

    // Name entry grid
    private int gridRows;
    /**
     * Rows of the name-entry letter grid, copied from menuText[16] starting at its second entry;
     * gridRows above is two less than this array's length, so the final array slot is never drawn
     * or selected.
     */
    private String[] gridLetters;
    private int gridCols;
    private int gridOriginX;
    private int gridOriginY;

    // Animation switches
    static boolean animated = true;
    /**
     * updateBlink consults this switch to toggle flashCounter between 0 and 1, which picks
     * background image 0 or 1 in drawByMode; when false the counter is held at 0. flashEnabled
     * below drives the blinkFrame cycle instead, and animated above makes updateSlide slide the
     * soft-key labels rather than swap them at once.
     */
    static boolean blinkEnabled = true;
    static boolean flashEnabled = true;
    /**
     * Together with tiltActive and shakeActive this lets update swing the logo in; when false the
     * logo is pinned at offset 0 once tiltActive is set.
     */
    static boolean autoScrollEnabled = true;

    // Timers
    int hintTimer;
    /**
     * Time summed from GameUtils.getElapsedInt since the falling tiles last shifted; drawSnow
     * shifts them once it reaches 200. hintTimer above plays the same role for the 750 step of
     * auto-advancing text.
     */
    int fallTimer;
    /**
     * Accumulates elapsed time between updateBlink calls; update resets it once it reaches 100 and
     * runs updateBlink then, but only while ready.
     */
    int frameTimer;
    int drawMode;
    /**
     * Counts update ticks while highlightActive is set; moveNext sets it to 2 and tickHint clears
     * highlightActive once it drops below 0, so the lower arrow stays lit for three ticks.
     */
    int highlightTimer;
    /**
     * Font line height plus 6, set in attach; screen layouts subtract this height at the bottom,
     * where drawSoftLabels draws the labels.
     */
    int titleHeight;
    boolean highlightActive;
    /**
     * Per-direction time since an arrow was pressed, index 0 for the up or left arrow and 1 for
     * down or right; drawArrowButton advances it only while the arrow is drawn pressed.
     */
    int[] arrowTimers;
    /**
     * Set to 1 by the move methods; drawArrowButton draws the pressed frame and clears this once
     * 300 has passed.
     */
    int[] arrowPressed = {0, 0};
    /**
     * Base tile frame per direction: openScreen uses 2 and 3 on the slot and score screens, while
     * initListScroll and alerts use 0 and 1; a pressed arrow adds 4 to it.
     */
    int[] arrowFrames = {0, 0};

    // Falling tiles background
    byte[][] fallingTiles;
    byte[][] fallingMarks;

    /**
     * Frame index in the horizontal strip image 3 for the slot being shown; drawSlotMenu turns it
     * into a source x by multiplying it by the frame width.
     */
    private int selectionOffset;
    /**
     * Index into menuText[21] of the left soft-key label now shown, 0 meaning no label;
     * updateSlide moves it toward targetSlot by sliding the label out and back in.
     */
    private int lastSlot;
    private String[] menuItems;
    /**
     * Current screen; it indexes menuText, itemEnabled and savedCursors and selects the branch
     * taken in paint, handleKey and the move methods.
     */
    public int screenId;
    /**
     * Right-hand counterpart of lastSlot, moved toward targetDetail by updateSlide.
     */
    private int detailSlot;
    /**
     * Cursor kept beside savedCursors; openScreen copies it into savedCursor and resets it to 1,
     * and goBack restores it from there, clamped to an enabled item.
     */
    private int menuCursor;
    /**
     * 1-based position of the first enabled item drawn by drawMenuList; updateVisibleRange shifts
     * it so the cursor stays inside the window.
     */
    private int firstVisible;
    /**
     * Two different tile codes from pickRandomPair, redrawn on each openScreen; drawn minus one as
     * the left and right cursor markers and as the scrollbar sliders.
     */
    public int[] pickedIndices;
    /**
     * Half of the widest item width less 2, set by openScreen; drawMenuList places the markers
     * this far plus a cell and textInset from the centre.
     */
    int halfTextWidth;
    private int gridColumn;
    private int gridRow;
    /**
     * Number of characters typed into nameBuffer; handleKey keeps it between 0 and 7 after each
     * keypress.
     */
    private int nameLength;
    /**
     * While true handleKey sends every key to the popup branch and paint draws drawDialogBox over
     * the screen.
     */
    public boolean popupOpen;
    /**
     * Set by showAlert or the site-alert path; paint draws the scrolling panel, and handleKey
     * drops keys until update sets animDone.
     */
    boolean alertOpen;
    /**
     * Set by setupPanel when the wrapped alert text has more lines than fit; enables listScroll
     * changes and the scrollbar drawing.
     */
    boolean hasScrollbar;
    /**
     * Set by updateVisibleRange when only a window of the enabled items fits; drawMenuList then
     * draws up and down arrows and moves the frame down by a third of titleHeight.
     */
    boolean compactList;
    /**
     * Shared ARGB fill buffer that fillRectAlpha reuses while its size and first pixel still match
     * the request; being static, all instances share it.
     */
    static int[] rgbBuffer;
    int updateTimer;
    /**
     * When true, update scrolls listPageIndex one line every 750 until maxScroll, then clears
     * itself and asks for right label 2; setSlotForScreen hides both labels on text screens while
     * it is on.
     */
    boolean autoAdvance = false;
    /**
     * Signed slide speed of the slot picture: 30 after a move left, -30 after a move right, 0 when
     * still. The slot move methods ignore input until updateBlink returns it to 0.
     */
    private int slideFrames;
    /**
     * Distance a slot picture travels, set in initLayout to the width of image 2.
     */
    private int slideStep;
    /**
     * Current horizontal offset of the new slot picture; starts at plus or minus slideStep and
     * updateBlink brings it to 0.
     */
    private int slideX;
    /**
     * Slot shown on screens 2 and 3, from 0 to 2; the slot move methods keep it in that range.
     */
    public int selectedSlot;
    /**
     * True on blinkFrame 2, 3 and 5 when flashEnabled is set; updateBlink then shows the second
     * row of image 3.
     */
    boolean blinkOn;
    /**
     * Cycles 0 to 6 on each updateBlink call when flashEnabled is set; a nonzero value both shows
     * image 2 and picks its frame, frame blinkFrame - 1.
     */
    int blinkFrame;
    /**
     * True while a menu screen is showing; openScreen sets it and plays sound 4 on the change from
     * false, closeScreen clears it.
     */
    public boolean active;
    /**
     * Set when name entry opens with the stored name; the first typed cell blanks that name before
     * adding characters.
     */
    private boolean clearOnType;
    private int slideYStep;
    /**
     * Rise of the left label from 0 (hidden) to slideRange (fully up); several methods set it to
     * -1 so the next updateSlide tick snaps it to 0 and starts a fresh rise.
     */
    private int slideY;
    /**
     * Angle argument for GameUtils.mulSin, raised by 10 on each 20-step tick while the logo drops
     * in.
     */
    int shakeCounter;
    /**
     * Swing amplitude, starting at the logo height and falling by 1 per tick once shakeCounter
     * passes 90.
     */
    int shakeMax;
    /**
     * Top y of the logo used by drawLogo; initLayout starts it at minus the logo height so the
     * logo begins above the screen.
     */
    int shakeOffset;
    /**
     * openScreen sets it true for screens 0, 1, 2, 3, 4, 6, 7, 10 and 22 and false for 8, screens
     * 5 and 9 keep the previous value, and main-menu item 2 clears it; goBack, paint, update and
     * the exit confirmation branch on it.
     */
    boolean ready;
    /**
     * Owning canvas, set in attach; supplies screen size, skin metrics, tiles, frames, save data
     * and the flags that gate input and redraw.
     */
    private GameCanvas2 screen;
    int flashCounter;
    /**
     * Enabled items on the current screen, title excluded; the wrap limit for moveNext and
     * movePrevious.
     */
    int enabledCount;
    /**
     * Falling-tile grid size, one cell more than fits in each direction so a partial cell at the
     * edge is still covered.
     */
    int snowRows;
    int snowCols;
    /**
     * Full rise of a soft-key label, equal to the font line height.
     */
    private int slideRange;
    /**
     * Most items shown without windowing; attach sets it one below the fitted row count, so it is
     * at most 5, or 6 on screens taller than 220.
     */
    int pageSize;
    /**
     * Window size for compact lists other than pause; equal to pageSize after attach.
     */
    int visibleRows;
    /**
     * Count of one-and-a-half-line rows over the whole screen height less one; used as the pause
     * screen's window size and its threshold for windowing.
     */
    int scrollSteps;
    /**
     * Score rows that fit in the stats panel; also the number of scores hasProgress checks and the
     * cap for visibleStats.
     */
    int rowLimit;
    /**
     * Per screen and item: nonzero shows the item, 0 hides it and leaves it out of cursor
     * positions. Entry 0 is the title and stays 0.
     */
    int[][] itemEnabled;
    private String creditsText;
    /**
     * Help or credits text wrapped to textWrapWidth by openScreen; a leading '/' or '|' marks a
     * right-aligned or centred line.
     */
    private String[] wrappedText;
    int textWidthAdjust;
    /**
     * Created in attach before loadImages and openScreen(0), both of which rely on it for text
     * measurement.
     */
    public BitmapFont font;
    int halfLineHeight;
    private String helpText;
    private int topMargin;
    /**
     * Width of the menu frame, computed per screen in openScreen from the widest text.
     */
    private int textBoxWidth;
    /**
     * Per image: entries 0 and 1 are the visible width and height, 2 and 3 a source offset
     * subtracted when drawing, so changing 2 or 3 picks a frame of a strip image.
     */
    public int[][] imageMetrics;
    /**
     * Five menu images from loadImages; index 4 is the one drawLogo draws and releaseImages keeps.
     */
    private Image[] images;
    int lineSpacing;
    /**
     * 1-based cursor per screen, counted among enabled items only; handleKey and nextEnabledIndex
     * map it back to a raw item index.
     */
    int[] savedCursors;
    /**
     * Text table from GameUtils.splitTable("menu"); screen rows hold their title at entry 0 and
     * items after it, while rows such as 11 to 21 hold setting values, grid letters, slot names,
     * popup texts and soft-key labels.
     */
    public String[][] menuText;
    private int centerX;
    /**
     * Centre y of the main menu frame, just below the logo.
     */
    private int titleY;
    public int textAlign;
    public int popupHeight;
    /**
     * Alert text as wrapped by setupPanel.
     */
    String[] popupLines;
    /**
     * False for the first 2000 of an alert, during which handleKey drops every key.
     */
    boolean animDone;
    int panelHeight;
    /**
     * 1 from showAlert: any key closes the alert and hands input back; 2 from the site alert: any
     * key calls the owner's endAll.
     */
    int alertKind;
    int listScroll;
    int listScrollMax;
    /**
     * Time since the alert opened, advanced by update.
     */
    int alertTimer;
    int panelWidth;
    int panelX;
    int panelY;
    /**
     * Popup kind passed to openPopup; handleKey closes kinds 1 to 3 and hands input back, and on
     * kind 4 starts a game only for key 0.
     */
    public int dialogKind;
    /**
     * Soft-key label pair applied when a kind 2 alert finishes its delay.
     */
    int alertTargetA;
    public int dialogLineCount;
    int alertTargetB;
    String[] dialogLines;
    public int lineStep;
    public int textDx;
    public int textDy;
    public int popupWidth;
    int popupCenterY;
    /**
     * Eight characters, space-padded; allocated in attach after the first openScreen.
     */
    private char[] nameBuffer;
    private int nameX;
    private int nameY;
    private int targetSlot;
    private int targetDetail;
    /**
     * Score rows revealed so far; openScreen(4) and slot changes reset it to 0 and drawStats adds
     * one at a time.
     */
    int visibleStats;
    /**
     * Number of rows drawMenuList draws, set by updateVisibleRange.
     */
    private int visibleCount;
    /**
     * Slot shown before the last move, drawn sliding out.
     */
    private int prevSlot;
    /**
     * Offset of the old slot picture from the new one during a slide, opposite in sign to the
     * starting slideX.
     */
    private int slideDelta;
    /**
     * menuCursor of the screen that was left, saved by openScreen and read back by goBack.
     */
    public int savedCursor;
    boolean shakeActive;
    /**
     * Centre used for the menu list when not ready, set to the screen middle in attach.
     */
    private int drawX;
    private int drawY;
    /**
     * Read by the exit confirmation and goBack; set by main-menu item 10 and pause items 6 and 7,
     * set true by openScreen(1) and false by openScreen(8).
     */
    private boolean quitting;
    private int detailStep;
    private int detailPos;

    // Layout shortcuts
    int topPadding;      // screenHeight/10
    int smallPadding;    // screenHeight/30
    /**
     * Screen width less sideMargin; initListScroll uses it as the width of the text screens' title
     * frame.
     */
    int rightX;
    int sideMargin;      // screenWidth/10
    int halfWidth;       // screenWidth/2
    int smallSideMargin; // screenWidth/20
    int tinyMargin;      // screenWidth/30
    int fifthWidth;      // screenWidth/5

    /**
     * When false, slot changes swap the picture at once instead of sliding it.
     */
    static boolean slideEnabled = true;
    /**
     * Height of the scrolling text area; initListScroll recomputes it and drawScrollList spaces
     * its two arrows this far apart.
     */
    private int listHeight;
    /**
     * Largest listPageIndex, kept at least 1.
     */
    private int maxScroll;
    /**
     * First wrapped line drawn by drawScrollList.
     */
    private int listPageIndex;
    int labelWidth;
    /**
     * Set when leaving screen 0; only then does update move the logo.
     */
    boolean tiltActive;
    int textInset;
    /**
     * Guards loadImages and updateBlink; releaseImages clears it so the next openScreen reloads
     * all images.
     */
    private boolean resourcesLoaded;
    private int cellWidth;
    private int cellHeight;

    // Flags
    private boolean normalDifficulty;
    /**
     * These flags mirror the owner's settings and decide which value text refreshOptionLabels
     * writes; the toggles flip them and pass the new value to the owner.
     */
    private boolean shadowOn;
    private boolean backgroundsOn;
    private boolean soundOn;
    private boolean vibrationOn;

    /**
     * 1-based slot shown on the scores screen; index scoresMode - 1 selects the owner's score and
     * name tables.
     */
    private int scoresMode;
    int rowGap;
    /**
     * Time since the last score row was revealed.
     */
    int idleTimer;
    int buttonHeight;
    int buttonWidth;
    /**
     * Wrap width for help and credits, set in attach to leave room for the scrollbar.
     */
    int textWrapWidth;
    int innerPad;
    int hintCounter;
    /**
     * Lights the upper arrow drawn by drawMenuList on compact lists for a few ticks after
     * movePrevious; hintCounter counts those ticks.
     */
    boolean hintVisible;
    int arrowHalfSize;
    int arrowSize;

    /**
     * Zeros only the timers and arrow state; attach must run before any other method, since they
     * all read the owner and the tables it sets up.
     */
    MenuController() {
        frameTimer = 0;
        updateTimer = 0;
        hintTimer = 0;
        idleTimer = 0;
        blinkFrame = 0;
        flashCounter = 0;
        arrowTimers = new int[]{0, 0};
        fallTimer = 0;
    }

    /**
     * Maps a 1-based position among enabled items to a raw item index on the current screen. The
     * loop widens its range by one for each disabled item it passes, and the while skips disabled
     * items at the landing spot. Example: itemEnabled [0,1,0,1,1] and position 2: k=1 is enabled,
     * so curEnabled stays 2; index 2 is disabled, so the result is 3, the second enabled item. An
     * enabled item must exist at or after the result.
     */
    private final int nextEnabledIndex(int rawIndex) {
        int curEnabled = rawIndex;
        int m = rawIndex;
        for (int k = 1; k < m; k++) {
            if (itemEnabled[screenId][k] == 0) {
                curEnabled++;
                m++;
            }
        }

        // skip disabled indices
        while (itemEnabled[screenId][curEnabled] == 0) {
            curEnabled++;
        }
        return curEnabled;
    }

    // ------------------------------------------------------------------------
    //  CLOSE (back) NAVIGATION
    // ------------------------------------------------------------------------
    private void goBack() {

        // do nothing on root menu
        if (this.screenId == 0) {
            return;
        }

        // close an open popup
        if (this.popupOpen && this.ready) {
            this.popupOpen = false;
            this.screen.canContinue = false;
        }

        // goBack leaves the current screen; screen 0 has nothing to go back to. These three values
        // are read first because openScreen replaces screenId and savedCursor and changes quitting
        // when it opens screen 1 or 8.
        int fromScreen = this.screenId;
        boolean wasQuitting = this.quitting;
        int fromCursor = this.savedCursor;


        // In the title flow the main menu goes to the exit confirmation and every other screen
        // goes to the main menu, with the cursor put back where it was when the screen was opened.
        if (this.ready && (fromScreen == 1)) {

            openScreen(9);
            this.menuCursor = fromCursor;
            // Checked against the new screen's table, since openScreen has already switched
            // screenId; a hidden item or an out-of-range value falls back to item 1.
            if (this.itemEnabled[this.screenId][this.menuCursor] == 0) {
                this.menuCursor = 1;

            }
            if (fromScreen > (this.menuText[1]).length) {
                this.menuCursor = 1;
            }

            if (this.menuCursor < 1) {
                this.menuCursor = 1;
            }

        } else if (this.ready) {

            openScreen(1);
            this.menuCursor = fromCursor;
            if (this.itemEnabled[this.screenId][this.menuCursor] == 0) {
               this.menuCursor = 1;

            }
            if (fromScreen > (this.menuText[1]).length) {
                this.menuCursor = 1;
            }

            if (this.menuCursor < 1) {
                this.menuCursor = 1;
            }

        } else if (fromScreen == 8) {
            this.screen.resumeMenu();
            closeScreen();
        } else if (fromScreen != 8) {
            // Any other screen reached from pause goes back to pause.
            openScreen(8);

            // Coming back from the exit confirmation lands on the pause item that opened it: the
            // last item when quitting, the one before otherwise. With a title and seven items in
            // menuText[8] those are items 7 and 6, which handleKey maps to quitting true and
            // false.
            if (fromScreen == 9 && wasQuitting) {
                this.menuCursor = (this.menuText[8]).length - 1;
            }

            if (fromScreen == 9 && !wasQuitting) {
                this.menuCursor = (this.menuText[8]).length - 2;
            } else if (fromScreen != 9) {
                this.menuCursor = 1;
            }
            this.savedCursor = menuCursor;
        }

        // Recomputes the window around the cursor just set.
        updateVisibleRange();
    }

    /**
     * True if any of the first rowLimit scores of the 0-based slot is positive; a slot with only
     * zeros counts as empty.
     */
    private final boolean hasProgress(int slot) {
        for (int i = 0; i < this.rowLimit; i++) {
            if (this.screen.scoreTable[slot][i] > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Blanks all eight characters but leaves nameLength to the caller; does nothing before attach
     * allocates the buffer.
     */
    private final void clearName() {
        if (this.nameBuffer == null) {
            return;
        }

        for (int i = 0; i < 8; i++) {
            this.nameBuffer[i] = ' ';
        }
    }

    /**
     * Handles the up or left key by screen: slot screens move to the previous slot, the scores
     * screen jumps to the nearest lower slot with scores, and name entry moves the grid column
     * left, stopping at 0.
     */
    public final void moveUp() {
        switch (this.screenId) {
            case 2:
            case 3:
                moveLeftSlot();
                break;

            case 4:
                // bestSlot counts how far back to jump. Example: scoresMode 3 with slot index 1
                // empty and index 0 scored: bestSlot 1 checks index 1, bestSlot 2 checks index 0
                // and stops, so scoresMode becomes 1. From scoresMode 1 the first step fails the
                // bound and bestSlot is reset to 0, leaving the mode as it was.
                int bestSlot = 0;

                // Find previous slot with scores
                do {
                    bestSlot++;

                    if ((this.scoresMode - bestSlot) < 1) {
                        // No available slot → reset to 0
                        bestSlot = 0;
                        break;
                    }
                } while (!hasProgress(this.scoresMode - bestSlot - 1));

                // Apply new slot
                this.scoresMode -= bestSlot;

                // Restart the table reveal if slot changed
                if (bestSlot != 0) {
                    this.visibleStats = 0;
                }

                // The arrow is drawn pressed even when the slot did not change.
                this.arrowPressed[0] = 1;
                return;

            case 10:
                this.gridColumn--;
                if (this.gridColumn < 0) {
                    this.gridColumn = 0;
                }

                return;

            default:
                break;
        }
    }

    /**
     * Mirror of moveUp: next slot, nearest higher slot with scores, or grid column right, stopping
     * at the last column.
     */
    public final void moveDown() {
        switch (this.screenId) {
            case 2:
            case 3:
                moveRightSlot();
                break;

            case 4:
                // Searches upward with 3 as the highest mode. Example: from scoresMode 1, bestSlot
                // 1 checks slot index 1; if that is empty, bestSlot 2 checks index 2; bestSlot 3
                // would pass 3, so the mode stays 1.
                int bestSlot = 0;

                // Find next slot with scores
                do {
                    bestSlot++;

                    if ((this.scoresMode + bestSlot) > 3) {
                        // No available slot → reset to 0
                        bestSlot = 0;
                        break;
                    }
                } while (!hasProgress(this.scoresMode + bestSlot - 1));

                // Apply new slot
                this.scoresMode += bestSlot;

                // Restart the table reveal if slot changed
                if (bestSlot != 0) {
                    this.visibleStats = 0;
                }

                this.arrowPressed[1] = 1;

                return;

            case 10:
                this.gridColumn++;
                if (this.gridColumn >= this.gridCols) {
                    this.gridColumn = this.gridCols - 1;
                }

                return;

            default:
                break;
        }
    }

    /**
     * Draws the current screen, then any alert, then any popup, then the soft-key labels, so each
     * later layer covers the earlier ones. An exception thrown while drawing ends this frame's
     * painting without being reported.
     */
    public final void paint(Graphics g) {
        try {
            g.setClip(0, 0, this.screen.screenWidth, this.screen.screenHeight);

            // canContinue marks that an overlay has already dimmed the frame; while it is set on a
            // ready screen the screen beneath is not redrawn, so the dim stays. Screens that are
            // not ready still redraw their list each frame over the single dim.
            if (this.active && !(this.screen.canContinue && this.ready)) {

                // Ready screens are drawn over a black clear each frame until an overlay sets
                // canContinue.
                if (!this.screen.canContinue && this.ready) {
                    g.setColor(0);
                    g.fillRect(0, 0, this.screen.screenWidth, this.screen.screenHeight);
                }

                switch (this.screenId) {
                    case 2:
                    case 3:
                        drawSlotMenu(g);
                        break;

                    case 4:
                        drawStats(g);
                        break;

                    case 6:
                    case 7:
                        drawScrollList(g);
                        break;

                    case 10:
                        drawNameEntry(g);
                        break;

                    default:
                        // Title-flow menus draw their background, then the list under the logo,
                        // then the logo itself.
                        if (this.ready) {
                            drawByMode(g);

                            drawMenuList(g, this.centerX, this.titleY, true);

                            drawLogo(g);
                            break;
                        }

                        // Otherwise the menu sits over the game picture, which is dimmed once;
                        // setting canContinue keeps later frames from darkening it again.
                        if (!this.screen.canContinue) {
                            g.setColor(0);
                            fillRectDimmed(g, 0, 0, this.screen.screenWidth, this.screen.screenHeight);
                            this.screen.canContinue = true;
                        }

                        drawMenuList(g, this.drawX, this.drawY, true);
                        break;
                }
            }

            // Each overlay dims whatever is already drawn the first time it paints, then sets
            // canContinue so the dim is not repeated.
            if (this.alertOpen) {
                if (!this.screen.canContinue) {
                    g.setClip(0, 0, this.screen.screenWidth, this.screen.screenHeight);
                    g.setColor(0);
                    fillRectDimmed(g, 0, 0, this.screen.screenWidth, this.screen.screenHeight);
                    this.screen.canContinue = true;
                }

                drawScrollingText(g);
            }

            if (this.popupOpen) {
                if (!this.screen.canContinue) {
                    g.setClip(0, 0, this.screen.screenWidth, this.screen.screenHeight);
                    g.setColor(0);
                    fillRectDimmed(g, 0, 0, this.screen.screenWidth, this.screen.screenHeight);
                    this.screen.canContinue = true;
                }

                drawDialogBox(g, this.centerX, this.popupCenterY);
            }

            drawSoftLabels(g);
        } catch (Exception ex1) {
        }
    }

    /**
     * Draws and scrolls the falling-tile background. fallingTiles holds one code per cell; codes 1
     * to 7 draw tile code - 1 and any other code leaves the cell empty, which puts gaps in the
     * stream.
     */
    private void drawSnow(Graphics g) {
        int cellDrawW = this.screen.cellDraw;
        int cellDrawH = this.screen.cellSize;
        // Time accumulates on every draw, so the fall speed follows elapsed time rather than the
        // frame rate.
        this.fallTimer += GameUtils.getElapsedInt();

        // draw falling tiles
        for (int i = 0; i < this.snowRows; i++) {
            for (int j = 0; j < this.snowCols; j++) {

                if ((this.fallingTiles[i][j] <= 0) || (this.fallingTiles[i][j] >= 8)) {
                    continue;
                }

                int drawX = j * cellDrawW;
                int drawY = i * cellDrawH;
                this.screen.drawTile(g, drawX, drawY, this.fallingTiles[i][j] - 1, 0, 5);
            }
        }

        // update falling values every 200ms
        if (this.fallTimer >= 200) {

            // shift down
            for (int i = this.snowRows - 1; i > 0; i--) {
                // Rows are copied from the bottom up so each row takes the old value of the row
                // above before that row is overwritten; the bottom row's old values are dropped.
                for (int j = 0; j < this.snowCols; j++) {
                    this.fallingTiles[i][j] = this.fallingTiles[i - 1][j];
                }
            }

            // top row new random
            for (int j = 0; j < this.snowCols; j++) {
                // The new top row gets fresh random codes.
                this.fallingTiles[0][j] = ((byte) GameUtils.randomInt(10));
            }

            this.fallTimer = 0;
        }
    }

    private final void drawByMode(Graphics g) {
        switch (this.drawMode) {
            case 0:
                // draw the current background image
                int idx = this.flashCounter;

                // An image slot left null by a failed or released load is skipped.
                if (this.images[idx] != null) {
                    int x = (this.screen.screenWidth - this.imageMetrics[idx][0]) / 2;
                    int y = (this.screen.screenHeight - this.imageMetrics[idx][1]) / 2;
                    drawImage(g, x, y, idx);
                }

                return;

            case 1:
                drawSnow(g);
                break;

            default:
                break;
        }
    }

    /**
     * x and y are the arrow's centre; half the skin element size (skin entry 2) is taken off to
     * get its top-left corner.
     */
    private void drawArrowButton(Graphics g, int x, int y, int dir) {
        // Adjust base position so element is centered
        int drawX = x - (this.screen.getSkinValue(2, 0) >> 1);
        int drawY = y - (this.screen.getSkinValue(2, 1) >> 1);

        // If button not active → draw simple state
        if (this.arrowPressed[dir] == 0) {
            this.screen.drawTile(g, drawX, drawY, this.arrowFrames[dir], 0, 2);
            return;
        }

        // If active → run animation timer
        this.arrowTimers[dir] += GameUtils.getElapsedInt();

        // After 300ms → automatically reset state
        if (this.arrowTimers[dir] >= 300) {
            // The pressed frame (base + 4) lasts 300 of elapsed time; this call still draws it
            // pressed, and the next draw shows the normal frame.
            this.arrowPressed[dir] = 0;
            this.arrowTimers[dir] = 0;
        }

        this.screen.drawTile(g, drawX, drawY, this.arrowFrames[dir] + 4, 0, 2);
    }

    /**
     * Draws the alert panel centred on panelX, panelY and its wrapped lines from listScroll down.
     * The text area is inset by skin entry 3: its full height at top and bottom, half its width on
     * the left.
     */
    private void drawScrollingText(Graphics g) {
        this.screen.drawFrame(g, this.panelX, this.panelY, this.panelWidth, this.panelHeight);

        int textTop = this.panelY - (this.panelHeight >> 1) + this.screen.getSkinValue(3, 1);
        int textBottom = this.panelY + (this.panelHeight >> 1) - this.screen.getSkinValue(3, 1);

        int textLeft = this.panelX - (this.panelWidth >> 1) + (this.screen.getSkinValue(3, 0) >> 1);
        int polX = textLeft;
        int currentY = textTop;
        int xOffset = this.tinyMargin;

        int alignMode = 0;

        // Draw all lines one by one
        for (int i = this.listScroll; i < this.popupLines.length; i++) {

            // A line starting with '/' is drawn right-aligned near the right edge and one starting
            // with '|' centred; the marker character itself is not drawn.
            int hasCommand = 0;

            char c = 0;
            // An empty line makes charAt throw; c then stays 0 and the line is drawn plainly.
            try {
                c = this.popupLines[i].charAt(0);
            } catch (Exception ignored) {
            }

            switch (c) {
                case '/':
                    alignMode = Graphics.RIGHT;
                    polX = this.screen.screenWidth - xOffset * 2;
                    hasCommand = 1;
                    break;

                case '|':
                    alignMode = Graphics.HCENTER;
                    polX = this.screen.screenWidth / 2 - xOffset;
                    hasCommand = 1;
                    break;

                default:
                    polX = textLeft;
                    break;
            }

            if (hasCommand != 0) {
                // the first character is the alignment marker
                this.font.drawAlignedString(g, this.popupLines[i], 1, this.popupLines[i]
                        .length() - 1,
                        polX, currentY, alignMode | Graphics.TOP);
            } else {
                this.font.drawString(g, this.popupLines[i], polX, currentY, 0);
            }

            // Stops once another line would reach into the bottom inset.
            currentY += this.font.getLineHeight();

            // Stop drawing if out of visible area
            if (currentY > textBottom - this.font.getLineHeight()) {
                break;
            }
        }

        // If scroll system enabled → draw arrows + vertical slider
        if (this.hasScrollbar) {

            // Track height is the text area less two arrow heights and one slider height.
            int barHeight = textBottom - textTop - (this.screen.getSkinValue(2, 1) * 2 + this.screen.getSkinValue(5, 1));

            int posY = textTop + this.screen.getSkinValue(2, 1);

            // The slider moves in proportion to the scroll. Example: barHeight 100, listScroll 2
            // and listScrollMax 4 give posY + 50; at or past the maximum it rests at posY +
            // barHeight.
            int sliderY = (listScroll >= this.listScrollMax)
                    ? (posY + barHeight)
                    : (posY + barHeight * listScroll / this.listScrollMax);

            // Slider and arrows are placed from the panel's right edge inward, past the frame
            // border and a margin of an eighth of the arrow width.
            int sliderX = this.panelX + (this.panelWidth >> 1)
                    - ((this.screen.getSkinValue(5, 0) >> 1) + (this.screen.getSkinValue(2, 0) >> 3)
                            + this.screen.getSkinValue(3, 0) + (this.screen.getSkinValue(2, 0) >> 1));

            // The slider uses the first cursor marker tile.
            this.screen.drawTile(g, sliderX, sliderY, this.pickedIndices[0] - 1, 0, 5);

            int arrowX = this.panelX + (this.panelWidth >> 1)
                    - ((this.screen.getSkinValue(2, 0) >> 1)
                            + (this.screen.getSkinValue(2, 0) >> 3)
                            + this.screen.getSkinValue(3, 0));

            drawArrowButton(g, arrowX, textTop + (this.screen.getSkinValue(2, 1) >> 1), 0);

            drawArrowButton(g, arrowX, textBottom - (this.screen.getSkinValue(2, 1) >> 1), 1);
        }
    }

    /**
     * Draws the left and right soft-key labels from menuText[21] in the bottom corners. Each frame
     * is centred on its corner at twice the label size, so about a quarter of it shows, and its
     * height follows the label's rise.
     */
    private final void drawSoftLabels(Graphics g) {
        // softkey labels in the bottom corners
        int labelPad = this.screen.getSkinValue(3, 0) - 3;

        // left label
        if (this.lastSlot > 0) {
            // With slideY at slideRange the frame centre sits on the bottom edge; a smaller slideY
            // pushes it down and out of view.
            this.screen
                    .drawFrame(g,
                            0,
                            this.screen.screenHeight - 1 - this.slideY + this.slideRange + 1,
                            (this.font.measureWidth(this.menuText[21][this.lastSlot]) + labelPad) *
                                    2,
                            this.font.getLineHeight() * 2 + 3);

            // Text is drawn only while slideY is above 1, once the label has risen far enough to
            // show.
            if (this.screen.screenHeight - this.slideY < this.screen.screenHeight - 1) {
                this.font
                        .drawString(g,
                                this.menuText[21][this.lastSlot], 0,
                                this.screen.screenHeight - this.slideY, 0);
            }
        }

        // right label
        if (this.detailSlot > 0) {

            int detailWidth = this.font.measureWidth(this.menuText[21][this.detailSlot]);

            this.screen
                    .drawFrame(g, this.screen.screenWidth,
                            this.screen.screenHeight - 1 - this.detailPos + this.slideRange + 1,
                            (detailWidth + labelPad) * 2,
                            this.font.getLineHeight() * 2 + 3);

            // Right label text ends at the right edge.
            int textX = this.screen.screenWidth - detailWidth;

            if (this.screen.screenHeight - this.detailPos < this.screen.screenHeight - 1) {
                this.font.drawString(g,
                        this.menuText[21][this.detailSlot], textX,
                        this.screen.screenHeight - this.detailPos, 0);
            }
        }
    }

    /**
     * Draws the logo and a progress box below it: a caption from menuText[19][1] and a row of
     * count tiles in a dashed box ten cells wide, with tile codes cycling 0 to 6.
     */
    public final void drawLoadingBar(Graphics g, int count) {
        this.drawLogo(g);

        int logoHeight = this.imageMetrics[4][1];
        // rowY is the middle of the space below the logo.
        int rowY = logoHeight + (this.screen.screenHeight - logoHeight) / 2;
        int width = this.screen.screenWidth - this.screen.screenWidth / 10;
        int height = this.font.getLineHeight() * 5;

        this.screen.drawFrame(g, this.centerX, rowY, width, height);

        // The caption sits a line and a half above the bar.
        rowY -= (this.font.getLineHeight() + this.font.getLineHeight() / 2);

        this.font.drawString(g, this.menuText[19][1], this.centerX, rowY, Graphics.TOP | Graphics.HCENTER);

        rowY += (this.font.getLineHeight() + this.font.getLineHeight() / 2);

        // blockType is half the box width, five cell widths; blockLen is its height, one cell plus
        // 2.
        int blockType = this.screen.cellDraw * 5;
        int blockLen = this.screen.cellSize + 2;
        int lineLen = this.screen.cellDraw * 10 + 1;

        int startX = this.centerX - blockType;

        this.screen.drawDashedLine(g, startX - 1, rowY, lineLen, false, false);
        this.screen.drawDashedLine(g, startX - 1, rowY + blockLen, lineLen, false, true);
        this.screen.drawDashedLine(g, startX - 1, rowY, blockLen - 1, true, false);

        int endX = this.centerX + blockType;
        this.screen.drawDashedLine(g, endX, rowY, blockLen - 1, true, true);

        // Tiles start one pixel below the box's top line.
        rowY++;
        int anim = 0;

        for (int i = 0; i < count; i++) {
            int x = this.centerX - blockType + this.screen.cellDraw * i;

            this.screen.drawTile(g, x, rowY, anim++, 0, 5);

            if (anim >= 7) {
                anim = 0;
            }
        }
    }

    /**
     * Screens 4, 8 and 10 use the top of the screen for their own panels and draw no logo;
     * elsewhere image 4 is centred horizontally with its top at shakeOffset.
     */
    private void drawLogo(Graphics g) {
        // draws the logo image at its current vertical position
        switch (this.screenId) {
            case 4:
            case 8:
            case 10:
                return;

            default:
                int drawX = this.centerX - (this.imageMetrics[4][0] >> 1);
                drawImage(g, drawX, this.shakeOffset, 4);
                return;
        }
    }

    /**
     * Draws the frame, the cursor markers and up to visibleCount enabled items centred on centerX
     * and top; each row is a line plus half a line high.
     */
    private void drawMenuList(Graphics g, int centerX, int top, boolean drawFrame) {
        this.lineSpacing = this.halfLineHeight;

        int lineHeight = (this.font.getLineHeight() + this.lineSpacing);
        int totalHeight = this.visibleCount * lineHeight;

        // Row of the cursor within the window.
        int axis = this.savedCursors[this.screenId] - this.firstVisible;

        int frameY = top;
        if (this.compactList) {
            frameY = top + this.titleHeight / 3;
        }

        // listY is the top of the first row, half the list height above the frame centre. Example:
        // line height 12 gives rows of 18; four rows make 72, so a frame centre of 100 puts the
        // first row at 66.
        int listY = frameY - totalHeight / 2 + 2;

        if (drawFrame) {
            // The frame is an eighth taller than the list, and at least two and a half border
            // heights (skin entry 3) when the list is that short.
            int framePad = totalHeight + totalHeight / 8;

            if (framePad <= this.screen.getSkinValue(3, 1) * 2) {
                framePad = (this.screen.getSkinValue(3, 1) * 5) / 2;
            }

            this.screen
                    .drawFrame(g, centerX, frameY, this.textBoxWidth,
                            framePad - framePad / 30);

            if (this.compactList) {
                g.setClip(0, 0, this.screen.screenWidth, this.screen.screenHeight);

                // On compact lists the arrows sit just outside the frame; they light up while
                // hintVisible or highlightActive is set after a move.
                int arrowOffset = framePad / 2 + 4;

                GameCanvas2.drawArrow(g, centerX, frameY - arrowOffset - 1,
                        this.arrowSize, this.arrowHalfSize, true, this.hintVisible);

                GameCanvas2.drawArrow(g, centerX, frameY + arrowOffset - 1,
                        this.arrowSize, this.arrowHalfSize, false, this.highlightActive);
            }
        }

        g.setClip(0, 0, this.screen.screenWidth, this.screen.screenHeight);

        int markerPad = this.halfTextWidth + this.screen.cellDraw + this.textInset;

        // Markers are centred vertically on the cursor's row. With the numbers above, cursor 3 and
        // firstVisible 2 put that row at 66 + 18 = 84.
        int markerY = listY
                + axis * lineHeight
                + (this.font.getLineHeight() - this.screen.getSkinValue(5, 1)) / 2;

        // Both markers sit markerPad from the centre, past half the text width plus a cell and
        // textInset.
        this.screen.drawTile(g, centerX - markerPad, markerY,
                this.pickedIndices[0] - 1, 0, 5);

        int rightMarkerX = centerX + markerPad - this.screen.cellDraw;

        this.screen.drawTile(g, rightMarkerX, markerY,
                this.pickedIndices[1] - 1, 0, 5);

        int drawn = 0;

        // Items are walked from the raw index of the first visible position; disabled ones take no
        // row.
        for (int i = this.nextEnabledIndex(this.firstVisible); i < this.menuItems.length; i++) {

            if (this.itemEnabled[this.screenId][i] > 0) {
                this.font.drawString(g, this.menuItems[i], centerX, listY, Graphics.TOP | Graphics.HCENTER);

                listY += lineHeight;

                drawn++;
                if (drawn >= this.visibleCount) {
                    return;
                }
            }
        }
    }

    /**
     * Draws a frame of popupWidth by popupHeight centred on the point, with dialogLines stepped by
     * lineStep from textDy above the centre.
     */
    private void drawDialogBox(Graphics g, int centerX, int centerY) {
        this.screen.drawFrame(g, centerX, centerY, this.popupWidth, this.popupHeight);

        for (int i = 0; i < this.dialogLineCount; i++) {
            this.font.drawString(g, this.dialogLines[i],
                    centerX + this.textDx,
                    centerY + this.textDy + i * this.lineStep,
                    this.textAlign);
        }
    }

    /**
     * Lays out and draws name entry each frame: a header with the screen title and the name box,
     * then the letter grid and a dashed cursor box. It also writes gridOriginX, gridOriginY and
     * the cell sizes used within this drawing.
     */
    private void drawNameEntry(Graphics g) {
        // Label targets are set on every frame, so the pair stays 1 and 3 while this screen shows.
        setSlotTargets(1, 3);

        this.nameX = this.halfWidth;

        int headerHeight;
        // Tall screens use the skin's side panel as the header; shorter ones use a frame four
        // lines high.
        if (screenHeight > 130) {
            headerHeight = this.screen.getSkinValue(4, 1);
            this.screen.drawSidePanelBorder(g,
                    this.centerX, 0,
                    this.screen.screenWidth - 2);
        } else {
            headerHeight = this.font.getLineHeight() * 4;

            this.screen
                    .drawFrame(g, this.centerX, (headerHeight >> 1) + 1,
                            screenWidth - (screenWidth >> 5), headerHeight);
        }

        // The name box top sits a quarter line above the header middle, and the title one and a
        // quarter lines above the box.
        this.nameY = (headerHeight >> 1) - (this.font.getLineHeight() >> 2);

        this.font.drawString(g, this.menuItems[1],
                this.centerX,
                this.nameY - this.font.getLineHeight() - (this.font.getLineHeight() >> 2), Graphics.TOP | Graphics.HCENTER);

        int boxWidth = this.screen.screenWidth - this.fifthWidth;
        int boxHeight = this.font.getLineHeight() + this.halfLineHeight;

        int boxX = (this.screen.screenWidth - boxWidth) / 2;
        int boxY = this.nameY;

        this.screen.drawDashedLine(g, boxX, boxY, boxWidth, false, false);
        this.screen.drawDashedLine(g, boxX, boxY + boxHeight, boxWidth, false, true);
        this.screen.drawDashedLine(g, boxX, boxY, boxHeight, true, false);
        this.screen.drawDashedLine(g, boxX + boxWidth, boxY, boxHeight, true, true);

        this.nameY += this.halfLineHeight - 2;

        // Only the typed part of the buffer is drawn, centred on the screen.
        this.font.drawChars(g, this.nameBuffer, 0, this.nameLength,
                this.nameX, this.nameY, Graphics.TOP | Graphics.HCENTER);

        this.cellWidth = this.font.getLineHeight() * 2;
        this.cellHeight = this.font.getLineHeight() * 2;

        int gridWidth = this.gridCols * this.cellWidth;
        int gridHeight = this.gridRows * this.cellHeight;

        // The grid area starts an eighth of the header height below the header.
        int gridTop = headerHeight + (headerHeight >> 3);

        int available = this.screen.screenHeight - (gridTop + this.topPadding);

        // shrink the cells until the grid fits
        while (gridHeight + gridHeight / 5 > available) {
            // Each step shrinks cells by one pixel in both directions until the grid plus a fifth
            // of margin fits. Example: line height 10 and 4 rows start at 80 + 16 = 96; with 90
            // available, 19 gives 76 + 15 = 91, and 18 gives 72 + 14 = 86, which fits.
            this.cellHeight--;
            gridHeight = this.gridRows * this.cellHeight;
            this.cellWidth--;
            gridWidth = this.gridCols * this.cellWidth;
        }

        // The grid is centred between its top and the label area at the bottom.
        int gridCenterY = gridTop + (this.screen.screenHeight - gridTop - this.titleHeight) / 2 + 1;

        this.gridOriginX = this.centerX - gridWidth / 2;
        this.gridOriginY = gridCenterY - gridHeight / 2;

        this.screen
                .drawFrame(g, this.centerX, gridCenterY,
                        gridWidth + gridWidth / 5, gridHeight + gridHeight / 5);

        // Glyph origins move down a line and a quarter cell right of the frame-derived corner; the
        // cursor placement below takes that line back off.
        this.gridOriginY += this.font.getLineHeight();
        this.gridOriginX += this.cellWidth / 4;

        for (int j = 0; j < this.gridRows; j++) {
            for (int i = 0; i < this.gridCols; i++) {
                int cellX = this.gridOriginX + i * this.cellWidth;
                int cellY = this.gridOriginY + j * this.cellHeight;
                this.font.drawChar(g, this.gridLetters[j].charAt(i), cellX, cellY);
            }
        }

        // The bottom-right cell acts as delete in handleKey; an extra glyph is drawn onto it.
        int cellX = this.gridOriginX + (this.gridCols - 1) * this.cellWidth;
        int cellY = this.gridOriginY + (this.gridRows - 1) * this.cellHeight;
        this.font.drawChar(g, '\u0082', cellX, cellY);

        g.setClip(0, 0, this.screen.screenWidth, this.screen.screenHeight);

        int cursorW = this.font.getLineHeight();
        int cursorH = this.font.getLineHeight();

        // The cursor box is one line square, centred in x on the glyph's advance and starting a
        // full line above the glyph origin.
        int cursorX = this.gridOriginX
                + this.gridColumn * this.cellWidth
                - (cursorW - this.font.charAdvance(this.gridLetters[this.gridRow]
                        .charAt(this.gridColumn))) / 2;

        int cursorY = this.gridOriginY
                + this.gridRow * this.cellHeight
                - (this.font.getLineHeight()
                        + (cursorH - this.font.getLineHeight()) / 2);

        this.screen.drawDashedLine(g, cursorX, cursorY, cursorW, false, false);
        this.screen.drawDashedLine(g, cursorX, cursorY + cursorH + 1, cursorW, false, true);
        this.screen.drawDashedLine(g, cursorX, cursorY, cursorH, true, false);
        this.screen.drawDashedLine(g, cursorX + cursorW, cursorY, cursorH, true, true);
    }

    /**
     * Draws the slot chooser for screens 2 and 3: image 2 as a backdrop, the slot picture from
     * strip image 3, the slot name from menuText[18], and arrows where a move is possible.
     */
    private void drawSlotMenu(Graphics g) {
        int padding = this.smallPadding;
        int top = this.imageMetrics[4][1] + padding;

        int panelH = this.screen.screenHeight - (top + this.titleHeight + padding);
        int panelCenterY = top + panelH / 2;

        int spareWidth = this.screen.screenWidth - this.sideMargin;

        // Compact mode drops the panel frame and stacks picture and label from the top; it is used
        // on screens under 160 tall or when the panel inside its borders cannot fit image 2 plus
        // two lines.
        boolean compact = screenHeight < 160;

        if (panelH - this.screen.getSkinValue(3, 1) * 2 < this.imageMetrics[2][1] + this.font.getLineHeight() * 2) {
            compact = true;
        }

        if (!compact) {
            this.screen.drawFrame(g, this.centerX, panelCenterY, spareWidth, panelH);
        }

        int x = this.centerX;

        if (!compact) {
            top += this.screen.getSkinValue(3, 1);
        }

        int halfW = this.imageMetrics[2][0] / 2;
        int halfH = this.imageMetrics[2][1] / 2;
        int imageY;

        if (compact) {
            imageY = top + halfH;
        } else {
            imageY = top
                    + (screenHeight - (top + this.titleHeight + this.screen.getSkinValue(3, 1))) / 2
                    - this.font.getLineHeight() * 2;
        }

        // Image 2 shows only while blinkFrame is nonzero, with the frame updateBlink chose.
        if (this.blinkFrame > 0) {
            drawImage(g, x - halfW, imageY - halfH, 2);
        }

        // Sliding pictures are clipped to image 2's width around the centre.
        int clipLeft = x - halfW;
        int clipRight = x + halfW;

        if (this.slideFrames == 0) {
            // The source x picks the slot's frame: frame index times frame width.
            this.imageMetrics[3][2] =
                    this.selectionOffset * this.imageMetrics[3][0];

            int fw = this.imageMetrics[3][0] / 2;
            int fh = this.imageMetrics[3][1] / 2;
            drawImage(g, x - fw + this.slideX, imageY - fh, 3);
        } else {
            // both the new and the previous slot image while sliding
            this.imageMetrics[3][2] = this.selectionOffset * this.imageMetrics[3][0];
            // While sliding, the new slot is drawn at slideX and the old one slideDelta beside it.
            // After a move left slideX starts at -slideStep and the old picture at 0; updateBlink
            // adds 30 per tick until slideX reaches 0, so the new picture enters from the left as
            // the old one leaves to the right.
            int fw = this.imageMetrics[3][0] / 2;
            int fh = this.imageMetrics[3][1] / 2;
            drawImageClipped(g, x - fw + this.slideX, imageY - fh, 3, clipLeft, clipRight);

            this.imageMetrics[3][2] = this.prevSlot * this.imageMetrics[3][0];
            fw = this.imageMetrics[3][0] / 2;
            fh = this.imageMetrics[3][1] / 2;

            drawImageClipped(g, x - fw + this.slideX + this.slideDelta, imageY - fh, 3, clipLeft,
                    clipRight);
        }

        boolean canLeft = false;
        boolean canRight = false;

        // On the load screen an arrow shows only if a saved slot exists in that direction;
        // elsewhere both arrows always show.
        if (this.screenId == 3) {
            int step = 1;
            while (true) {
                if (this.selectedSlot - step < 0) {
                    step = 0;
                    break;
                }
                if (this.screen.savedGames[this.selectedSlot - step] > 0) {
                    break;
                }
                step++;
            }

            if (step != 0) {
                canLeft = true;
            }

            step = 1;
            while (true) {
                if (this.selectedSlot + step >= 3) {
                    step = 0;
                    break;
                }
                if (this.screen.savedGames[this.selectedSlot + step] > 0) {
                    break;
                }
                step++;
            }

            if (step != 0) {
                canRight = true;
            }
        } else {
            canLeft = true;
            canRight = true;
        }

        // arrows beside the image on small screens, otherwise beside the label
        boolean arrowsBelow = true;

        // Screens under 127 tall put the arrows beside the picture; otherwise they flank the label
        // at labelWidth.
        if (screenHeight < 127) {
            arrowsBelow = false;
            int arrowDx = halfW + this.screen.layoutSizes[2][0];

            if (canLeft) {
                drawArrowButton(g, x - arrowDx, imageY, 0);
            }

            if (canRight) {
                drawArrowButton(g, x + arrowDx, imageY, 1);
            }
        }

        int labelY;

        if (compact) {
            labelY = top + this.imageMetrics[2][1];
        } else {
            labelY = top
                    + (screenHeight - (top + this.titleHeight + this.screen.getSkinValue(3, 1))) / 2
                    - this.font.getLineHeight()
                    + (this.imageMetrics[2][1] >> 1);
        }

        labelY += this.font.getLineHeight() / 2;

        // Slot names start at entry 1, so slot 0 reads entry 1.
        this.font.drawString(g, this.menuText[18][this.selectedSlot + 1], x, labelY, Graphics.TOP | Graphics.HCENTER);

        int arrowY = labelY + (this.screen.getSkinValue(2, 1) >> 1);

        if (arrowsBelow) {
            if (canLeft) {
                drawArrowButton(g, x - this.labelWidth, arrowY, 0);
            }

            if (canRight) {
                drawArrowButton(g, x + this.labelWidth, arrowY, 1);
            }
        }

        drawLogo(g);
    }

    /**
     * Clips to the image's visible size at x, y and draws the whole image shifted by its source
     * offset, so only the chosen part of a strip shows. The clip is left set; later drawing resets
     * it where needed.
     */
    private void drawImage(Graphics g, int x, int y, int arrIndex) {
        g.setClip(x, y, this.imageMetrics[arrIndex][0],
                this.imageMetrics[arrIndex][1]);

        g.drawImage(this.images[arrIndex],
                x - imageMetrics[arrIndex][2],
                y - imageMetrics[arrIndex][3],
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Like drawImage, but the clip is also cut to the cMin..cMax span on the side the image
     * crosses, the left side checked first. Example: starX 10, cMin 20 and width 40 make rx and wd
     * 10, so the clip starts at 20 and is 30 wide.
     */
    private void drawImageClipped(Graphics g, int starX, int starY, int starIndex, int cMin,
            int cMax) {
        int rx = 0;
        int wd = 0;

        if (starX < cMin) {
            rx = cMin - starX;
            wd = rx;
        }

        else if (starX + this.imageMetrics[starIndex][0] > cMax) {
            rx = 0;
            wd = starX + this.imageMetrics[starIndex][0] - cMax;
        }

        g.setClip(starX + rx, starY,
                this.imageMetrics[starIndex][0] - wd,
                this.imageMetrics[starIndex][1]);

        g.drawImage(this.images[starIndex],
                starX - this.imageMetrics[starIndex][2],
                starY - this.imageMetrics[starIndex][3], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the scores screen: a title frame, the slot name between two arrows, and a panel
     * listing the revealed rows of the owner's tables for slot scoresMode - 1. bStat is reused as
     * a running y, and stTitleOff as a centre and later an x.
     */
    private void drawStats(Graphics g) {
        // Title frame height: one line plus two border heights.
        int bStat = this.screen.getSkinValue(3, 1) * 2 + this.font.getLineHeight();

        int stTitleOff = this.rowGap + bStat / 2;
        int spareWidth = this.screen.screenWidth - this.smallSideMargin;

        this.screen.drawFrame(g, this.centerX,
                stTitleOff, spareWidth, bStat);

        // ===== TITLE =====
        stTitleOff -= this.halfLineHeight;
        this.font.drawString(g, this.menuText[4][0], this.centerX, stTitleOff, Graphics.TOP | Graphics.HCENTER);

        // slot name with arrows
        bStat = this.rowGap * 2 + bStat;
        this.font.drawString(g, this.menuText[18][this.scoresMode], this.centerX, bStat, Graphics.TOP | Graphics.HCENTER);
        bStat += this.screen.getSkinValue(2, 1) / 2;
        int arrowX = this.sideMargin;
        drawArrowButton(g, arrowX, bStat, 0);
        drawArrowButton(g, this.screen.screenWidth - arrowX, bStat, 1);

        // ===== STATS PANEL =====
        bStat = this.rowGap * 3 + this.screen.getSkinValue(3, 1) * 2 + this.font.getLineHeight() * 2;

        int spHeight = this.screen.screenHeight - (bStat + this.titleHeight);
        stTitleOff = bStat + spHeight / 2;

        spareWidth = this.screen.screenWidth - this.smallSideMargin;

        // panel frame
        this.screen.drawFrame(g, this.centerX, stTitleOff, spareWidth, spHeight);

        // ===== LINES =====
        int stX = this.sideMargin;
        bStat += this.halfLineHeight;

        int spWidth = this.font.measureWidth("000");

        // Each row shows the rank, the eight stored name characters and the score, right-aligned
        // at the mirror of the rank's x.
        for (int i = 0; i < this.visibleStats; i++) {
            // rank number
            this.font.drawString(g, "" + (i + 1), stX, bStat, Graphics.TOP | Graphics.HCENTER);

            // name
            this.font.drawChars(g,
                    this.screen.nameBuffer[this.scoresMode - 1][i], 0, 8, stX + spWidth, bStat, 0);

            // score
            stTitleOff = this.screen.screenWidth - stX;

            this.font.drawString(g,
                    "" + this.screen.scoreTable[this.scoresMode - 1][i], stTitleOff, bStat, Graphics.TOP | Graphics.RIGHT);

            bStat += this.font.getLineHeight();
        }

        // ===== ANIMATION =====
        // reveal one more row at a time
        if (this.idleTimer > 15) {
            // One more row is revealed once idleTimer passes 15, capped at rowLimit.
            this.visibleStats++;

            if (this.visibleStats >= this.rowLimit) {
                this.visibleStats = this.rowLimit;
            }

            this.idleTimer = 0;
        }

        this.idleTimer += GameUtils.getElapsedInt();
    }

    /**
     * Draws help or credits: a title frame, a body frame, wrapped lines from listPageIndex, and
     * arrows with a slider on the right. Lines use the same '/' and '|' alignment markers as
     * drawScrollingText.
     */
    private void drawScrollList(Graphics g) {
        int titleCenterY = this.innerPad + this.buttonHeight / 2;

        this.screen.drawFrame(g, this.centerX, titleCenterY,
                this.buttonWidth, this.buttonHeight + 1);

        titleCenterY -= this.halfLineHeight;
        this.font.drawString(g, this.menuText[this.screenId][0], this.centerX, titleCenterY, Graphics.TOP | Graphics.HCENTER);

        // The body fills the height left after the title frame, two paddings and the label area.
        int bodyHeight = this.screen.screenHeight - (this.innerPad * 2 + this.buttonHeight + this.titleHeight);
        int halfBody = bodyHeight / 2;
        int lineWidth = this.tinyMargin;

        int width = this.screen.screenWidth - lineWidth;
        int bodyCenterY = halfBody + (this.innerPad * 2 + this.buttonHeight);

        this.screen.drawFrame(g, this.centerX, bodyCenterY, width, bodyHeight);

        // ===== TEXT LINES =====
        int y = this.innerPad * 2 + this.buttonHeight + 6;
        int bottom = this.screen.screenHeight - (this.titleHeight + this.font.getLineHeight() + 6);

        int type = 0;

        // Wider screens indent plain lines by 3 rather than 1.
        int xOffset = 1;

        if (screenWidth > 132) {
            xOffset = 3;
        }

        for (int i = this.listPageIndex; i < this.wrappedText.length; i++) {

            int hasCommand = 0;

            int textX = lineWidth + xOffset;

            char c = 0;
            try {
                c = this.wrappedText[i].charAt(0);
            } catch (Exception ignored) {
            }

            switch (c) {
                case '/':
                    type = Graphics.RIGHT;
                    textX = this.screen.screenWidth - lineWidth * 2;
                    hasCommand = 1;
                    break;

                case '|':
                    type = Graphics.HCENTER;
                    textX = this.screen.screenWidth / 2 - lineWidth;
                    hasCommand = 1;
                    break;

                default:
                    break;
            }

            if (hasCommand != 0) {
                this.font.drawAlignedString(g, this.wrappedText[i], 1, this.wrappedText[i].length() - 1,
                        textX, y, type | Graphics.TOP);
            } else {
                this.font.drawString(g, this.wrappedText[i], textX, y, 0);
            }

            y += this.font.getLineHeight();

            if (y > bottom) {
                break;
            }
        }

        // ===== SCROLLBAR =====
        int arrowY = this.innerPad * 2 + this.buttonHeight + this.screen.getSkinValue(3, 1);
        int arrowX = this.screen.screenWidth - this.screen.getSkinValue(2, 0) - lineWidth + 3;

        // draw arrows
        drawArrowButton(g, arrowX, arrowY, 0);

        drawArrowButton(g, arrowX, arrowY + this.listHeight, 1);

        // slider track
        int sliderX = arrowX - this.screen.cellDraw / 2;

        int sliderBottom = arrowY + this.listHeight - this.screen.getSkinValue(2, 1) - this.screen.cellSize / 2;

        int sliderTop = arrowY + this.screen.getSkinValue(2, 1) / 2;

        // The slider position scales with the page index. Example: a track of 90 and listPageIndex
        // 6 of maxScroll 18 give 30. initListScroll keeps maxScroll at least 1, so the divisor is
        // never zero.
        int sliderOffset = (sliderBottom - sliderTop) * this.listPageIndex / this.maxScroll;

        // On the last page the slider rests exactly at the bottom.
        int sliderY = (this.listPageIndex == this.maxScroll) ? sliderBottom : sliderTop + sliderOffset;

        this.screen.drawTile(g, sliderX, sliderY,
                this.pickedIndices[0] - 1, 0, 5);
    }

    /**
     * Fills a rectangle with a colour at a given alpha. When the display reports more than two
     * alpha levels it draws a cached ARGB buffer through drawRGB with alpha processing; otherwise,
     * or if that throws, it fills the rectangle opaquely.
     */
    private static void fillRectAlpha(Graphics g, int x, int y, int w, int h, int color, int alpha) {
        int fallbackFill = 1;

        try {
            // Alpha goes into the top byte. Example: colour 0 and alpha 145 give 145 << 24.
            int rgb = color + (alpha << 24);

            if (Display.getDisplay(MainMidlet.app).numAlphaLevels() > 2) {
                // The buffer is rebuilt only when its size or first pixel differs, so repeated
                // dims of the same size reuse it.
                if (rgbBuffer == null || rgbBuffer.length != w * h
                        || rgbBuffer[0] != rgb) {

                    rgbBuffer = new int[w * h];

                    for (int i = 0; i < rgbBuffer.length; i++) {
                        rgbBuffer[i] = rgb;
                    }
                }

                g.drawRGB(rgbBuffer, 0, 0, x, y, w, h, true);
                fallbackFill = 0;
            }
        } catch (Exception ex) {
            // Dropping the buffer makes the next call rebuild it.
            rgbBuffer = null;
        }

        if (fallbackFill != 0) {
            try {
                g.setColor(color);
                g.fillRect(x, y, w, h);
            } catch (Exception ex) {
            }
        }
    }

    private static void fillRectDimmed(Graphics g, int x, int y, int w, int h) {
        // Uses the current graphics colour, which paint sets to black before each call.
        fillRectAlpha(g, x, y, w, h, g.getColor(), 145);
    }

    /**
     * Copies the grid rows from menuText[16], skipping its first entry, and resets the grid
     * cursor. The column count comes from the first row, so every grid row needs at least that
     * many characters for drawing and input.
     */
    private final void initTextData() {
        this.gridColumn = 0;
        this.gridRow = 0;
        this.cellWidth = 15;

        this.nameX = 20;
        this.nameY = 20;

        this.gridLetters = new String[this.menuText[16].length];

        for (int i = 0; i < this.menuText[16].length - 1; i++) {
            this.gridLetters[i] = this.menuText[16][i + 1];
        }

        this.gridCols = this.gridLetters[0].length();
        this.gridRows = this.gridLetters.length - 2;

        this.gridOriginY = 50;
    }

    /**
     * Sizes the falling-tile grid from the owner's cell metrics and fills it with random codes.
     */
    private final void initGrid() {
        this.snowCols = (this.screen.screenWidth / this.screen.cellDraw) + 1;

        this.snowRows = (this.screen.screenHeight / this.screen.cellSize) + 1;

        this.fallingTiles = new byte[this.snowRows][this.snowCols];
        this.fallingMarks = new byte[this.snowRows][this.snowCols];

        for (int i = 0; i < this.snowRows; i++) {
            for (int j = 0; j < this.snowCols; j++) {
                this.fallingMarks[i][j] = 0;

                this.fallingTiles[i][j] = (byte) GameUtils.randomInt(10);
            }
        }
    }

    /**
     * Binds this controller to its canvas and prepares everything the other methods read; call it
     * once before any drawing or input. Steps run in dependency order: text before the grid
     * letters, the font before the images and the first openScreen, which measures text. An
     * exception stops setup silently part way through.
     */
    public final void attach(GameCanvas2 owner) {
        try {
            this.screen = owner;
            screenWidth = owner.screenWidth;
            screenHeight = owner.screenHeight;

            this.resourcesLoaded = false;
            this.pickedIndices = new int[2];

            loadMenuText();
            initTextData();

            this.font = BitmapFont.createDefault();
            font.charSpacing = 0;

            loadImages();

            // Sound starts off here and in the owner; the choice on screen 0 then turns it on or
            // leaves it off.
            GameCanvas2.soundOn = false;
            this.soundOn = false;
            this.normalDifficulty = this.screen.difficulty == 1;

            this.vibrationOn = GameCanvas2.vibrationOn;

            this.shadowOn = GameCanvas2.shadowOn;

            this.backgroundsOn = this.screen.backgroundsOn;

            // Screen 0 opens before the layout below is computed; the text tables and images it
            // needs are ready by now.
            openScreen(0);

            initGrid();
            this.nameBuffer = new char[8];
            this.nameLength = 0;
            this.scoresMode = 1;
            this.listHeight = this.screen.screenHeight - 20;
            this.titleHeight = this.font.getLineHeight() + 6;

            int logoHeight = this.imageMetrics[4][1];
            // titleY lands in the middle of the space below the logo, raised by half the label
            // height.
            this.topMargin = (this.screen.screenHeight - logoHeight - 1) / 2;
            this.centerX = this.screen.screenWidth / 2;
            this.titleY = logoHeight + this.topMargin - this.titleHeight / 2 + 2;

            this.drawX = this.centerX;
            this.drawY = this.screen.screenHeight / 2;
            this.firstVisible = 1;

            // ===== COUNT MENU ROWS THAT FIT BELOW THE LOGO =====
            int y = this.imageMetrics[4][1] + this.screen.getSkinValue(3, 1) * 2 + 2 + this.titleHeight;

            // Counts rows of one and a half lines that fit from below the logo's frame to the
            // screen bottom. Example: start 86, step 15, height 176: rows at 86 to 161 make 6, so
            // pageSize and visibleRows both become 5.
            this.visibleRows = 0;
            this.scrollSteps = 0;

            int rowStep = this.font.getLineHeight() + this.font.getLineHeight() / 2;

            for (; y < this.screen.screenHeight; y += rowStep) {
                this.visibleRows++;
            }

            int maxRows = 5;

            if (screenHeight > 220) {
                maxRows = 6;
            }

            if (this.visibleRows > maxRows + 1) {
                this.visibleRows = maxRows + 1;
            }

            this.pageSize = this.visibleRows - 1;

            this.visibleRows--;

            // scrollSteps counts rows of the same step over the whole height, less one: height 176
            // and step 15 give 12 - 1 = 11.
            for (int rowY = 0; rowY < this.screen.screenHeight; rowY += rowStep) {
                this.scrollSteps++;
            }

            this.scrollSteps--;

            // ===== ROWS OF THE SCORE TABLE =====
            this.rowGap = this.screen.screenHeight / 30;
            int statsTop = this.rowGap * 3
                    + this.screen.getSkinValue(3, 1) * 2
                    + this.font.getLineHeight() * 2;

            // Score rows fit between the stats panel top and the label area, less one border.
            this.rowLimit = (this.screen.screenHeight - (statsTop + this.titleHeight
                    + this.screen.getSkinValue(3, 1))) / this.font.getLineHeight();

            // The owner is told how many score rows are shown.
            this.screen.setScoreRows(this.rowLimit);

            this.selectedSlot = 0;

            // Recounted here because openScreen does not recount screen 0.
            countEnabledItems();

            updateVisibleRange();

            this.drawMode = 0;
            this.savedCursor = 1;
            this.popupOpen = false;

            initLayout();

            // The wrap width leaves the margin plus room for an arrow, half an arrow, a border and
            // padding on the right.
            this.textWrapWidth = this.screen.screenWidth - (this.tinyMargin + 3 + (this.screen.getSkinValue(2, 0)
                    + 3
                    + this.screen.getSkinValue(3, 0) + (this.screen.getSkinValue(2, 0) >> 1)));
        } catch (Exception ex) {
        }
    }

    /**
     * Hides the menu: releases sound, clears active and lets the owner render again.
     */
    private final void closeScreen() {
        GameCanvas2.releaseSound();
        this.active = false;
        this.screen.pauseRender = false;
    }

    /**
     * Loads the menu table and the help and credits texts, then sets every cursor to 1 and enables
     * items 1 and up on screens 0 to 9, leaving entry 0, the title, disabled. Other rows get no
     * itemEnabled array here; openScreen builds row 22.
     */
    private final void loadMenuText() {
        try {
            this.menuText = GameUtils.instance.splitTable("menu");
            this.helpText = GameUtils.instance.decodeText("help");
            this.creditsText = GameUtils.instance.decodeText("credits");

            this.savedCursors = new int[this.menuText.length];
            for (int i = 0; i < this.menuText.length; i++) {
                this.savedCursors[i] = 1;
            }

            this.itemEnabled = new int[this.menuText.length][];
            for (int i = 0; i < 10; i++) {
                this.itemEnabled[i] = new int[this.menuText[i].length];

                for (int j = 0; j < this.menuText[i].length; j++) {
                    if (j > 0) {
                        this.itemEnabled[i][j] = 1;
                    } else {
                        this.itemEnabled[i][j] = 0;
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Loads the five menu images once: 0 and 1 are the drawByMode backgrounds, 2 and 3 the slot
     * images, 4 the logo.
     */
    private void loadImages() {
        if (this.resourcesLoaded) {
            return;
        }

        try {
            this.images = new Image[5];
            this.imageMetrics = new int[5][6];

            GameUtils.opaqueCopy = true;
            GameUtils.loadImage(this.images, this.imageMetrics, 0, "m1");
            GameUtils.opaqueCopy = true;
            GameUtils.loadImage(this.images, this.imageMetrics, 1, "m2");
            GameUtils.opaqueCopy = true;
            GameUtils.loadImage(this.images, this.imageMetrics, 2, "m3");
            GameUtils.loadImage(this.images, this.imageMetrics, 3, "f0");
            GameUtils.loadImage(this.images, this.imageMetrics, 4, "or_f");

            this.imageMetrics[3][4] = 3;
            this.imageMetrics[3][5] = 2;
            this.imageMetrics[2][4] = 5;

            GameUtils.normalizeRange(this.imageMetrics, 0, 5);
        } catch (Exception ex) {
        }

        // Marked loaded even after a failure, so a failed load is not retried until releaseImages
        // clears the flag.
        this.resourcesLoaded = true;
    }

    /**
     * Derives layout sizes from the screen and font and resets label, hint and logo animation
     * state; needs imageMetrics and the font.
     */
    private final void initLayout() {
        this.halfWidth = this.screen.screenWidth / 2;
        this.fifthWidth = this.screen.screenWidth / 5;
        this.sideMargin = this.screen.screenWidth / 10;
        this.smallSideMargin = this.screen.screenWidth / 20;
        this.tinyMargin = this.screen.screenWidth / 30;

        this.topPadding = this.screen.screenHeight / 10;
        this.smallPadding = this.screen.screenHeight / 30;

        this.textInset = this.screen.cellDraw / 2;
        this.arrowSize = this.sideMargin / 3;
        this.arrowHalfSize = this.smallPadding / 2;

        this.rightX = this.screen.screenWidth - this.sideMargin;

        this.halfLineHeight = this.font.getLineHeight() / 2;

        this.slideY = 0;
        this.detailPos = 0;

        this.slideRange = this.font.getLineHeight();

        this.slideStep = this.imageMetrics[2][0];

        this.hintVisible = false;
        this.highlightActive = false;
        this.hintCounter = 0;
        this.highlightTimer = 0;

        this.popupCenterY = this.screen.screenHeight / 2;

        this.tiltActive = false;

        this.shakeActive = true;
        // The logo starts one height above the screen and swings down once tiltActive is set.
        this.shakeOffset = -this.imageMetrics[4][1];
        this.shakeMax = this.imageMetrics[4][1];
        this.shakeCounter = 0;

        // widest slot label plus room for the arrows
        int len = 0;
        // Finds the widest slot name in menuText[18]; labelWidth then puts each arrow centre half
        // that width plus one and a half arrow widths from the centre.
        for (int j = 1; j < this.menuText[18].length; j++) {
            if (this.font.measureWidth(this.menuText[18][j]) > len) {
                len = this.font.measureWidth(this.menuText[18][j]);
            }
        }
        this.labelWidth = (len >> 1) + (this.screen.getSkinValue(2, 0) + (this.screen.getSkinValue(2, 0) >> 1));
    }

    /**
     * Resets a help or credits list to its top and sizes the scroll range. Example: listHeight 120
     * and line height 10 fit 12 lines, so 30 wrapped lines give maxScroll 18; short texts still
     * get maxScroll 1.
     */
    private final void initListScroll() {
        this.listPageIndex = 0;

        this.buttonWidth = this.rightX;

        this.buttonHeight = this.screen.getSkinValue(3, 1) * 2 + 5;

        this.innerPad = this.smallPadding;

        this.listHeight = this.screen.screenHeight
                - (this.titleHeight + this.buttonHeight + this.innerPad * 2
                        + this.screen.getSkinValue(3, 1) * 2)
                - 2;

        int rows = this.listHeight / this.font.getLineHeight();

        this.maxScroll = this.wrappedText.length - rows;

        if (this.maxScroll < 1) {
            this.maxScroll = 1;
        }

        this.arrowFrames[0] = 0;
        this.arrowFrames[1] = 1;
    }

    /**
     * Acts on a select-style key for the current screen, with key 1 also serving as back. Keys are
     * dropped while an alert is in its opening delay; otherwise an open popup, then an alert,
     * takes the key before the screen does.
     */
    public final void handleKey(int key) {
        if (!this.animDone && this.alertOpen) {
            return;
        }

        // Key 1 goes back everywhere except name entry, where it confirms the name, and except
        // while an overlay is open.
        if ((key == 1 && this.screenId != 10)
                && (!this.popupOpen && !this.alertOpen)) {
            goBack();
            return;
        }

        if (this.popupOpen) {

            // Popup kinds 1 to 3 close and hand input back to the game. Kind 4 closes and restores
            // the labels; only key 0 then starts the selected slot's game, while other keys just
            // dismiss it.
            switch (this.dialogKind) {
                case 1:
                case 2:
                case 3:
                    this.screen.inputGate = true;
                    this.screen.menuOn = this.screen.inMenu = false;
                    this.popupOpen = false;
                    return;

                case 4:
                    this.popupOpen = false;
                    this.screen.canContinue = false;
                    setSlotForScreen(this.screenId);

                    if (key != 0) {
                        return;
                    }

                    // Start Game
                    this.screen.startModeFromMenu(this.selectedSlot);
                    this.screen.helpPending = true;

                    closeScreen();
                    return;
            }

            return;
        }

        // Alerts close on any key once the delay is over.
        if (this.alertOpen) {
            switch (this.alertKind) {
                case 1:
                    this.screen.inputGate = true;
                    this.screen.menuOn = this.screen.inMenu = false;
                    this.alertOpen = false;
                    return;
                case 2:
                    this.alertOpen = false;
                    this.screen.endAll();
                    return;
            }
            return;
        }

        // List screens map the 1-based cursor to a raw item index the same way nextEnabledIndex
        // does.
        int cursor = this.savedCursors[this.screenId];
        int selectedIndex = cursor;

        switch (this.screenId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 8:
            case 9:
            case 22:

                // map the visible cursor to the item index
                for (int i = 1; i < cursor; i++) {
                    if (this.itemEnabled[this.screenId][i] == 0) {
                        selectedIndex++;
                        cursor++;
                    }
                }

                // skip disabled items
                while (this.itemEnabled[this.screenId][selectedIndex] == 0) {
                    selectedIndex++;
                }
                break;

            default:
                break;
        }

        switch (this.screenId) {
            case 0:

                // Screen 0 asks about sound: item 1 forces sound on by presetting soundOn to false
                // before toggling, item 2 forces it off.
                switch (selectedIndex) {
                    case 1:
                        this.soundOn = false;
                        toggleSound();
                        break;

                    case 2:
                        this.soundOn = true;
                        toggleSound();
                        break;

                    default:
                        break;
                }

                // Leaving screen 0 starts the logo swing and opens the main menu.
                this.tiltActive = true;
                openScreen(1);
                return;

            // main menu
            case 1:
                switch (selectedIndex) {

                    case 1:
                        openScreen(2);
                        return;

                    // Item 2 only clears ready here.
                    case 2:
                        this.ready = false;
                        return;

                    case 3:

                        // Item 3 asks the platform to open the owner's site URL and stops the
                        // owner on success; if the request throws, a full-screen kind 2 alert
                        // shows menuText[21][13] followed by the URL instead.
                        try {
                            // open site
                            MainMidlet.app.platformRequest(GameCanvas2.siteUrl);
                            this.screen.running = false;
                        }

                        catch (Exception ex) {
                            // alert with the site address
                            String msg = this.menuText[21][13] + GameCanvas2.siteUrl;

                            setupPanel(screenWidth >> 1,
                                    screenHeight >> 1,
                                    screenWidth - 2,
                                    screenHeight - (screenHeight >> 4),
                                    msg);

                            this.alertOpen = true;

                            setSlotTargets(0, 0);

                            this.alertTargetB = 0;
                            this.alertTargetA = 1;

                            this.detailPos = -1;
                            this.slideY = -1;

                            this.arrowFrames[0] = 0;
                            this.arrowFrames[1] = 1;

                            this.animDone = false;
                            this.alertTimer = 0;
                            this.alertKind = 2;
                            return;

                        }
                        return;

                    case 4:
                        openScreen(3);
                        return;

                    case 5:
                        openScreen(22);
                        return;

                    case 6:
                        openScreen(4);
                        return;

                    case 7:
                        openScreen(5);
                        return;

                    case 8:
                        openScreen(6);
                        return;

                    case 9:
                        openScreen(7);
                        return;

                    // Item 10 opens the exit confirmation with quitting set, which the
                    // confirmation reads.
                    case 10:
                        this.quitting = true;
                        openScreen(9);
                        return;
                }

                return;

            case 2:
                switch (selectedIndex) {
                    default:
                        return;

                    case 1:
                        // The new-game slot screen confirms through a kind 4 popup sized by the
                        // owner's statsY.
                        openPopup(4, this.screen.statsY);
                        return;
                }

            case 3:
                switch (selectedIndex) {
                    default:
                        return;

                    case 1:
                        // load game
                        this.screen.startModeRecord(this.selectedSlot, false);
                        // A saved slot is loaded without the help prompt.
                        this.screen.helpPending = false;
                        closeScreen();
                        return;
                }

            // scores
            case 4:
                // The scores screen goes back on key 0 or 1.
                if (key == 0 || key == 1) {
                    goBack();
                }
                return;

            // options
            case 5:

                // Each options item toggles one setting and rewrites its label; item 6 goes back.
                switch (selectedIndex) {
                    case 1:
                        toggleSound();
                        return;

                    case 2:
                        toggleDifficulty();
                        return;

                    case 3:
                        toggleVibration();
                        return;

                    case 4:
                        toggleShadow();
                        return;

                    case 5:
                        toggleBackgrounds();
                        return;

                    case 6:
                        goBack();
                        return;
                }

                return;

            // help and credits
            case 6:
            case 7:
                // Help and credits go back on key 0; scrolling is left to moveNext and
                // movePrevious.
                if (key == 0) {
                    goBack();
                }
                return;

            // pause
            case 8:
                switch (selectedIndex) {
                    default:
                        return;

                    case 1:
                        this.screen.resumeMenu();
                        closeScreen();
                        return;

                    case 2:
                        this.screen.restartLevel();
                        closeScreen();
                        return;

                    case 3:
                        toggleSound();
                        return;

                    case 4:
                        toggleShadow();
                        return;

                    // Changing backgrounds clears canContinue so the pause screen's dim is drawn
                    // again over the new picture.
                    case 5:
                        toggleBackgrounds();
                        this.screen.canContinue = false;
                        return;

                    case 6:
                        this.quitting = false;
                        openScreen(9);
                        return;

                    case 7:
                        this.quitting = true;
                        openScreen(9);
                        return;
                }

            // exit confirmation
            case 9:
                switch (selectedIndex) {
                    default: {
                        return;
                    }

                    // Confirming from the pause flow saves the game and state first; then quitting
                    // calls pauseGame and otherwise endAll is called.
                    case 1: {
                        if (!this.ready) {
                            this.screen.saveGame();
                            this.screen.saveState(true);
                        }

                        if (this.quitting) {
                            this.screen.pauseGame();
                            return;
                        }

                        this.screen.endAll();
                        return;
                    }

                    case 2:
                        goBack();
                        return;
                }

            // name entry
            case 10:
                // Key 1 confirms the name unless every typed character is a space; an all-space or
                // empty name leaves the screen open.
                if (key == 1) {
                    boolean notEmpty = false;

                    for (int i = 0; i < this.nameLength; i++) {
                        if (this.nameBuffer[i] != ' ') {
                            notEmpty = true;
                            break;
                        }
                    }

                    if (notEmpty) {
                        this.screen.setName(this.nameBuffer);

                        openScreen(4);
                        this.screen.resetInputFlags();

                        // After confirming, the scores screen shows the slot the owner last
                        // recorded.
                        this.scoresMode = this.screen.lastNameMode + 1;
                    }

                    return;
                }

                // The first typed cell replaces the stored name instead of appending to it.
                if (this.clearOnType) {
                    this.clearOnType = false;
                    clearName();
                    this.nameLength = 0;
                }

                // the last grid cell deletes a character
                if ((this.gridColumn == this.gridCols - 1) && (this.gridRow == this.gridRows - 1)) {
                    // Delete blanks the slot at nameLength, steps back and blanks that character
                    // too. Example: with nameLength 3, slots 3 and 2 are blanked and nameLength
                    // becomes 2.
                    this.nameBuffer[this.nameLength] = ' ';
                    this.nameLength--;

                    if (this.nameLength < 0) {
                        this.nameLength = 0;
                    }

                    this.nameBuffer[this.nameLength] = ' ';
                }

                else {
                    // Appends the letter under the grid cursor.
                    this.nameBuffer[this.nameLength++] = this.gridLetters[this.gridRow].charAt(this.gridColumn);
                }

                // After the eighth character nameLength stays at 7, so further letters overwrite
                // the last one.
                if (this.nameLength >= 8) {
                    this.nameLength = 7;
                }

                return;

            // level select
            case 22:
                int availableLevels;

                // Only items up to the reached level count start a level; the last item goes back.
                if (!GameCanvas2.cheatUnlocked) {
                    availableLevels = this.screen.bestLevel[1];
                } else {
                    availableLevels = this.screen.lastLevel + 1;
                }

                // Item n starts level n - 1.
                if (selectedIndex > 0
                        && selectedIndex <= availableLevels) {
                    this.screen.startLevelPlay(selectedIndex - 1);
                    this.screen.helpPending = false;
                    closeScreen();
                    return;
                }

                if (selectedIndex == this.menuItems.length - 1) {
                    goBack();
                }

                return;

            default:
                break;
        }
    }

    /**
     * Down or next: scrolls an open alert, pages help and credits, moves the grid row down, or
     * steps the menu cursor, wrapping from enabledCount to 1. On compact lists the lower arrow
     * lights for a few update ticks afterwards.
     */
    public final void moveNext() {
        if (this.alertOpen) {
            if (this.hasScrollbar) {
                this.listScroll++;

                if (this.listScroll >= this.listScrollMax) {
                    this.listScroll = this.listScrollMax;
                }

                this.arrowPressed[1] = 1;
            }

            return;
        }

        switch (this.screenId) {
            case 6:
            case 7:
                this.listPageIndex++;

                if (this.listPageIndex > this.maxScroll) {
                    this.listPageIndex = this.maxScroll;
                }

                this.arrowPressed[1] = 1;
                break;

            case 10:
                this.gridRow++;

                if (this.gridRow >= this.gridRows) {
                    this.gridRow = this.gridRows - 1;
                }

                break;

            default:
                // menuCursor and the screen's saved cursor advance together; drawing and selection
                // read savedCursors.
                this.menuCursor++;
                savedCursors[this.screenId]++;

                if (savedCursors[this.screenId] > this.enabledCount) {
                    this.savedCursors[this.screenId] = 1;
                }

                if (this.menuCursor > this.enabledCount) {
                    this.menuCursor = 1;
                }

                updateVisibleRange();
                break;
        }

        this.highlightActive = true;
        this.highlightTimer = 2;
    }

    /**
     * Mirror of moveNext, wrapping from 1 to enabledCount and lighting the upper arrow.
     */
    public final void movePrevious() {
        if (this.alertOpen) {
            if (this.hasScrollbar) {
                this.listScroll--;

                if (this.listScroll < 0) {
                    this.listScroll = 0;
                }

                this.arrowPressed[0] = 1;
            }

            return;
        }

        switch (this.screenId) {
            case 6:
            case 7:

                this.listPageIndex--;

                if (this.listPageIndex < 0) {
                    this.listPageIndex = 0;
                }

                this.arrowPressed[0] = 1;
                break;

            case 10:
                this.gridRow--;

                if (this.gridRow < 0) {
                    this.gridRow = 0;
                }

                break;

            default:

                this.menuCursor--;

                savedCursors[this.screenId]--;

                if (savedCursors[this.screenId] < 1) {
                    this.savedCursors[this.screenId] = this.enabledCount;
                }

                if (this.menuCursor < 1) {
                    this.menuCursor = this.enabledCount;
                }

                updateVisibleRange();
                break;
        }

        this.hintVisible = true;
        this.hintCounter = 2;
    }

    /**
     * Moves to the previous slot unless a slide is running. On the load screen it jumps over slots
     * with no saved game and stays put if none is left; elsewhere it stops at slot 0. A real move
     * starts a slide from the left and, when enabled, a short vibration.
     */
    private void moveLeftSlot() {
        if (this.slideFrames != 0) {
            return;
        }

        boolean moved = false;

        this.prevSlot = this.selectedSlot;

        // Load screen: only slots with progress can be chosen
        if (this.screenId == 3) {
            // counter becomes the distance to the nearest saved slot on the left, or 0 if there is
            // none. Example: slot 2 with only slot 0 saved gives counter 2.
            int counter = 1;

            while (true) {
                // left border reached
                if ((this.selectedSlot - counter) < 0) {
                    counter = 0;
                    break;
                }

                if (this.screen.savedGames[this.selectedSlot - counter] > 0) {
                    break;
                }

                counter++;
            }

            if (counter != 0) {
                moved = true;
            }

            this.selectedSlot -= counter;

        }

        // Plain list
        else {
            moved = true;

            this.selectedSlot--;

            if (this.selectedSlot < 0) {
                moved = false;
                this.selectedSlot = 0;
            }

        }

        if (moved) {

            if (slideEnabled) {

                // slideX starts one image width left; the old picture is drawn one width right of
                // it, at the centre.
                this.slideFrames = 30;
                this.slideX = -this.slideStep;
                this.selectionOffset = this.selectedSlot;
                this.slideDelta = this.slideStep;

            }

            else {
                this.selectionOffset = this.selectedSlot;
            }

            if (GameCanvas2.vibrationOn) {
                MusicPlayer.vibrateShort();
            }

        }

        else {
            // Without a move any slide state is cleared, but the arrow still shows pressed.
            this.slideFrames = 0;
        }

        this.arrowPressed[0] = 1;
    }

    /**
     * Mirror of moveLeftSlot toward slot 2, with the slide entering from the right.
     */
    private void moveRightSlot() {
        if (this.slideFrames != 0) {
            return;
        }

        boolean moved = false;

        this.prevSlot = this.selectedSlot;

        // Load screen: only slots with progress can be chosen
        if (this.screenId == 3) {
            int counter = 1;

            while (true) {
                // right border reached
                if ((this.selectedSlot + counter) >= 3) {
                    counter = 0;
                    break;
                }

                if (this.screen.savedGames[this.selectedSlot + counter] > 0) {
                    break;
                }

                counter++;
            }

            if (counter != 0) {
                moved = true;
            }

            this.selectedSlot += counter;

        }

        // Plain list
        else {
            moved = true;

            this.selectedSlot++;

            if (this.selectedSlot >= 3) {
                this.selectedSlot = 2;
                moved = false;
            }

        }

        // Selection actually changed
        if (moved) {

            if (slideEnabled) {

                this.slideFrames = -30;
                this.slideX = this.slideStep;
                this.selectionOffset = this.selectedSlot;
                this.slideDelta = -this.slideStep;
            }

            else {
                this.selectionOffset = this.selectedSlot;
            }

            if (GameCanvas2.vibrationOn) {
                MusicPlayer.vibrateShort();
            }

        }

        else {
            this.slideFrames = 0;
        }

        this.arrowPressed[1] = 1;
    }

    /**
     * Each toggle flips its flag, passes it to the owner, and rewrites the label of the item under
     * the cursor with entry 1 of that setting's value row in menuText when the flag is true, entry
     * 2 when false.
     */
    private final void toggleDifficulty() {
        this.normalDifficulty = !this.normalDifficulty;
        this.screen.setNormalDifficulty(this.normalDifficulty);
        int i = nextEnabledIndex(this.savedCursors[this.screenId]);
        setMenuText(this.screenId, i, menuText[13][normalDifficulty ? 1 : 2]);
    }


    private final void toggleShadow() {
        this.shadowOn = !this.shadowOn;
        this.screen.setShadow(this.shadowOn);
        int i = nextEnabledIndex(this.savedCursors[this.screenId]);
        setMenuText(this.screenId, i, menuText[14][shadowOn ? 1 : 2]);
    }

    private final void toggleBackgrounds() {
        this.backgroundsOn = !this.backgroundsOn;
        this.screen.backgroundsOn = this.backgroundsOn;
        int i = nextEnabledIndex(this.savedCursors[this.screenId]);
        setMenuText(this.screenId, i, menuText[15][backgroundsOn ? 1 : 2]);
    }

    private final void toggleSound() {
        this.soundOn = !this.soundOn;
        GameCanvas2.setSound(this.soundOn);
        int i = nextEnabledIndex(this.savedCursors[this.screenId]);
        setMenuText(this.screenId, i, menuText[11][soundOn ? 1 : 2]);
    }

    private final void toggleVibration() {
        this.vibrationOn = !this.vibrationOn;
        GameCanvas2.setVibration(this.vibrationOn);
        int i = nextEnabledIndex(this.savedCursors[this.screenId]);
        setMenuText(this.screenId, i, menuText[12][vibrationOn ? 1 : 2]);
    }

    /**
     * Frees menu images. A full reset drops both arrays; otherwise every image and metric row
     * except index 4, which drawLogo uses, is dropped. Either way the next loadImages reloads all
     * five.
     */
    public final void releaseImages(boolean fullReset) {
        if (fullReset) {
            this.images = null;
            this.imageMetrics = null;

        } else if ((this.images != null) || (this.imageMetrics != null)) {

            // keep the logo image
            for (int i = 0; i < this.images.length; i++) {
                if (i != 4) {
                    this.images[i] = null;
                    this.imageMetrics[i] = null;
                }
            }

        }

        this.resourcesLoaded = false;
    }

    /**
     * Counts enabled items from index 1, so the title is never counted.
     */
    private final void countEnabledItems() {
        this.enabledCount = 0;

        for (int i = 1; i < this.itemEnabled[this.screenId].length; i++) {
            if (this.itemEnabled[this.screenId][i] > 0) {
                this.enabledCount++;
            }
        }
    }

    /**
     * Runs every 100 of elapsed time on ready screens: steps the slot slide, picks the frames of
     * images 2 and 3, and advances blinkFrame and flashCounter. Nothing happens before the images
     * are loaded.
     */
    private void updateBlink() {
        if (!this.resourcesLoaded) {
            return;
        }

        if (slideEnabled && (this.slideFrames != 0)) {
            // slideFrames is added each tick and the slide ends when slideX reaches 0 from either
            // side. Example: slideStep 64 at speed 30 goes -64, -34, -4, then 26 is clamped to 0.
            this.slideX += this.slideFrames;

            if (this.slideFrames < 0) {
                if (this.slideX <= 0) {
                    this.slideFrames = 0;
                    this.slideX = 0;
                }
            }

            else if (this.slideX >= 0) {
                this.slideFrames = 0;
                this.slideX = 0;
            }

        }

        if (this.blinkFrame > 0) {
            // Image 2 is a horizontal strip; blinkFrame n shows frame n - 1.
            this.imageMetrics[2][2] = (this.blinkFrame - 1) * this.imageMetrics[2][0];
        }

        this.blinkOn = false;

        // blinkOn picks the second row of image 3 by moving its source y down one frame height, on
        // blinkFrame 2, 3 and 5.
        if (flashEnabled && ((this.blinkFrame > 1 && this.blinkFrame < 4)
                || this.blinkFrame == 5)) {
            this.blinkOn = true;
        }

        if (this.blinkOn) {
            this.imageMetrics[3][3] = this.imageMetrics[3][1];
        }

        else {
            this.imageMetrics[3][3] = 0;
        }

        if (flashEnabled) {
            this.blinkFrame++;

            if (this.blinkFrame > 6) {
                this.blinkFrame = 0;
            }
        }

        if (blinkEnabled) {
            this.flashCounter++;

            if (this.flashCounter >= 2) {
                this.flashCounter = 0;
            }

            return;
        }

        this.flashCounter = 0;
    }

    /**
     * Moves both soft-key labels toward their targets on each 20-step tick. A label whose target
     * changed falls by 3 per tick, switches text at 0, then rises by 3 to slideRange. Example:
     * slideRange 10 gives 10, 7, 4, 1, switch at 0, then 3, 6, 9, 10. A slideY of -1 snaps to 0 on
     * the next tick and rises with the current target. With animated off the text switches at once
     * and shows fully up.
     */
    private final void updateSlide() {
        // left label: slide out, swap text, slide back in
        if (this.lastSlot != this.targetSlot) {
            if (animated) {
                this.slideYStep = -3;
            } else {
                this.lastSlot = this.targetSlot;
                this.slideY = this.slideRange;
            }
        }

        if (animated) {
            this.slideY += this.slideYStep;
            if (this.slideY < 0) {
                this.slideY = 0;
                this.slideYStep = 3;
                this.lastSlot = this.targetSlot;
            }
            if (this.slideY > this.slideRange) {
                this.slideY = this.slideRange;
                this.slideYStep = 0;
            }
        }

        // right label
        if (this.detailSlot != this.targetDetail) {
            if (animated) {
                this.detailStep = -3;
            } else {
                this.detailSlot = this.targetDetail;
                this.detailPos = this.slideRange;
            }
        }

        if (animated) {
            this.detailPos += this.detailStep;
            if (this.detailPos < 0) {
                this.detailPos = 0;
                this.detailStep = 3;
                this.detailSlot = this.targetDetail;
            }
            if (this.detailPos > this.slideRange) {
                this.detailPos = this.slideRange;
                this.detailStep = 0;
            }
        }
    }

    /**
     * Advances all timed menu state from GameUtils.getElapsedInt. An alert blocks keys for its
     * first 2000, then sets its labels and resets the owner's keys. While active, the frame
     * animation runs every 100 and auto-scroll every 750; every 20 the logo swing, the arrow hints
     * and the label slides step.
     */
    public final void update() {
        if (this.alertOpen && !this.animDone) {
            if (this.alertTimer >= 2000) {
                this.animDone = true;

                switch (this.alertKind) {
                    default:
                        break;

                    case 1:
                        setSlotTargets(1, 0);
                        this.screen.resetKeys();
                        break;

                    case 2:
                        setSlotTargets(this.alertTargetA, this.alertTargetB);
                        this.screen.resetKeys();
                        break;
                }

            }

            this.alertTimer += GameUtils.getElapsedInt();
        }

        if (this.active) {
            // frame animation every 100ms
            if (this.frameTimer >= 100) {
                if (this.ready) {
                    updateBlink();
                }

                this.frameTimer = 0;
            } else {
                this.frameTimer += GameUtils.getElapsedInt();
            }

            if (this.autoAdvance) {
                // scrolls text
                if (this.hintTimer >= 750) {
                    this.listPageIndex++;

                    if (this.listPageIndex >= this.maxScroll) {
                        this.autoAdvance = false;
                        setSlotTargets(0, 2);
                    }

                    this.hintTimer = 0;
                } else {
                    this.hintTimer += GameUtils.getElapsedInt();
                }
            }
        }

        if (this.updateTimer >= 20) {
            if (this.active) {
                if (this.tiltActive && autoScrollEnabled && this.shakeActive) {
                    // logo drops in with a damped swing
                    this.shakeOffset = GameUtils.mulSin(this.shakeCounter, this.shakeMax);
                    // The logo follows a sine scaled by shakeMax; once the angle passes 90 the
                    // amplitude drops by one per tick, so the swing dies out and the logo settles
                    // at 0 when shakeMax goes negative.
                    this.shakeCounter += 10;

                    if (this.shakeCounter > 90) {
                        this.shakeMax--;
                    }

                    if (this.shakeMax < 0) {
                        this.shakeActive = false;
                        this.shakeOffset = 0;
                    }

                } else if (this.tiltActive) {
                    // With the swing turned off the logo sits at 0 straight away.
                    this.shakeOffset = 0;
                }

                tickHint();
            }

            updateSlide();
            this.updateTimer = 0;
        } else {
            this.updateTimer += GameUtils.getElapsedInt();
        }
    }

    /**
     * Picks two different marker tile codes, redrawing any 7 or repeat; the markers are drawn as
     * code - 1.
     */
    private void pickRandomPair() {
        // two different marker tiles, never tile 7
        pickedIndices[0] = 7;

        while (pickedIndices[0] == 7) {
            pickedIndices[0] = GameUtils.randomInt(7) + 1;
        }

        pickedIndices[1] = pickedIndices[0];

        while (pickedIndices[1] == pickedIndices[0] || pickedIndices[1] == 7) {
            pickedIndices[1] = GameUtils.randomInt(7) + 1;
        }
    }

    /**
     * Writes the value text of each setting into its fixed item on the pause (8) and options (5)
     * screens, so both show the current state whenever a screen opens. The toggles write at the
     * cursor instead, so these fixed positions and the cursor positions have to match.
     */
    private final void refreshOptionLabels() {
        setMenuText(8, 3, menuText[11][soundOn ? 1 : 2]);
        setMenuText(8, 4, menuText[14][shadowOn ? 1 : 2]);
        setMenuText(8, 5, menuText[15][backgroundsOn ? 1 : 2]);

        setMenuText(5, 1, menuText[11][soundOn ? 1 : 2]);
        setMenuText(5, 2, menuText[13][normalDifficulty ? 1 : 2]);
        setMenuText(5, 3, menuText[12][vibrationOn ? 1 : 2]);
        setMenuText(5, 4, menuText[14][shadowOn ? 1 : 2]);
        setMenuText(5, 5, menuText[15][backgroundsOn ? 1 : 2]);
    }

    /**
     * Counts the arrow highlights down once per 20-step tick; a count of 2 keeps an arrow lit for
     * three ticks.
     */
    private final void tickHint() {
        if (this.hintVisible) {
            this.hintCounter--;

            if (this.hintCounter < 0) {
                this.hintVisible = false;
            }
        }

        if (this.highlightActive) {
            this.highlightTimer--;

            if (this.highlightTimer < 0) {
                this.highlightActive = false;
            }
        }
    }

    /**
     * Sets how many items drawMenuList shows and moves firstVisible so the cursor is inside. Up to
     * pageSize enabled items all show; beyond that the list is windowed to visibleRows, except
     * pause, which windows to scrollSteps only when it has at least that many items and otherwise
     * shows all. Example: 8 enabled items, pageSize 5, cursor 7 and firstVisible 1 give a window
     * of 5 starting at 3.
     */
    private final void updateVisibleRange() {
        int enabled = 0;

        // Counting from index 0 matches countEnabledItems, since the title entry stays disabled.
        for (int i = 0; i < this.itemEnabled[this.screenId].length; i++) {
            if (this.itemEnabled[this.screenId][i] > 0) {
                enabled++;
            }
        }

        this.compactList = false;

        if (enabled > this.pageSize) {

            if ((this.screenId != 8) || (enabled >= this.scrollSteps)) {
                this.compactList = true;
            }

            if (this.compactList) {

                if (this.screenId == 8) {
                    this.visibleCount = this.scrollSteps;
                }

                else {
                    this.visibleCount = this.visibleRows;
                }

            }

            else {
                this.visibleCount = enabled;
            }
        }

        else {
            this.visibleCount = enabled;
        }

        // keep the cursor inside the visible window
        while ((this.savedCursors[this.screenId]) > ((this.firstVisible
                + this.visibleCount) - 1)) {
            ++this.firstVisible;
        }

        while ((this.savedCursors[this.screenId]) < this.firstVisible) {
            --this.firstVisible;
        }
    }

    /**
     * Picks the soft-key label pair for a screen: none on 0, 1 and 4 on the main menu, only right
     * label 2 on scores, help and credits (none while auto-scrolling), 1 and 3 on name entry, 1
     * and 2 elsewhere.
     */
    private final void setSlotForScreen(int screenId) {
        switch (screenId) {
            default:
                setSlotTargets(1, 2);
                return;

            case 0: {
                setSlotTargets(1, 0);
                return;
            }

            case 1: {
                setSlotTargets(1, 4);
                return;
            }

            case 4:
            case 6:
            case 7: {
                if (autoAdvance) {
                    setSlotTargets(0, 0);
                } else {
                    setSlotTargets(0, 2);
                }

                return;
            }

            case 8: {
                setSlotTargets(1, 2);
                return;
            }

            case 10: {
                setSlotTargets(1, 3);
                return;
            }
        }
    }

    /**
     * Points the slot screens and the scores screen at a 0-based slot at once, without sliding.
     */
    public final void selectSlot(int slot) {
        this.selectedSlot = slot;
        this.scoresMode = slot + 1;
        this.selectionOffset = slot;
    }

    private final void setSlotTargets(int a, int b) {
        this.targetSlot = a;
        this.targetDetail = b;
    }

    /**
     * Switches to a screen: loads images if needed, fills that screen's item states and data, sets
     * labels and cursors, and sizes the menu frame from the widest text. The menuCursor of the
     * screen being left is saved into savedCursor for goBack. An exception leaves the switch half
     * done without notice.
     */
    public final void openScreen(int screenId) {
        // canContinue is cleared so the new screen's background is drawn afresh.
        this.screen.leftArmed = false;
        this.screen.canContinue = false;

        if (!this.active) {
            GameCanvas2.playSoundNow(4);
        }

        this.active = true;

        try {
            switch (screenId) {
                case 8:
                    // The pause labels restart their rise unless returning from the exit
                    // confirmation.
                    if (this.screenId != 9) {
                        this.slideY = -1;
                        this.detailPos = -1;
                    }

                    // pauseRender stays set while pause shows; closeScreen clears it.
                    this.screen.pauseRender = true;
                    savedCursors[screenId] = 1;

                    // Pause item 5 is offered only when the owner has themes; options item 5
                    // follows the same rule below.
                    if (!this.screen.hasThemes) {
                        this.itemEnabled[screenId][5] = 0;
                    } else {
                        this.itemEnabled[screenId][5] = 1;
                    }

                    break;

                case 9:
                    break;

                // Pause and the exit confirmation skip the image load.
                default:
                    loadImages();
                    break;
            }

            pickRandomPair();

            switch (screenId) {
                case 0:
                    this.ready = true;
                    break;

                case 1:
                    this.quitting = true;
                    this.ready = true;

                    // load game
                    this.itemEnabled[1][4] = 0;

                    // Load is offered when some slot's saved-game flag is exactly 1.
                    for (int i = 0; i < 3; i++) {
                        if (this.screen.savedGames[i] == 1) {
                            this.itemEnabled[1][4] = 1;
                            break;
                        }

                    }

                    // scores
                    this.itemEnabled[1][6] = 0;

                    // Scores are offered when any slot has a positive top score, and level select
                    // when a level has been reached or cheatUnlocked is set.
                    for (int i = 0; i < 3; i++) {
                        if (this.screen.scoreTable[i][0] > 0) {
                            this.itemEnabled[1][6] = 1;
                        }
                    }

                    // level select
                    this.itemEnabled[1][5] = 0;

                    if (this.screen.bestLevel[1] > 0 || GameCanvas2.cheatUnlocked) {
                        this.itemEnabled[1][5] = 1;
                    }

                    // Items 2 and 3 stay off unless debugFlag or hasSite turns them on, and
                    // debugFlag also hides load, level select and scores.
                    this.itemEnabled[1][2] = 0;
                    this.itemEnabled[1][3] = 0;

                    if (GameCanvas2.debugFlag) {
                        this.itemEnabled[1][2] = 1;
                        this.itemEnabled[1][4] = 0;
                        this.itemEnabled[1][5] = 0;
                        this.itemEnabled[1][6] = 0;
                    }

                    if (GameCanvas2.hasSite) {
                        this.itemEnabled[1][3] = 1;
                    }

                    break;

                // The scores screen resets its reveal and then shares the slot set-up below.
                case 4: // Scores
                    this.visibleStats = 0;

                case 2:
                case 3: // Slots
                    // Starts at the owner's theme index; the load and scores screens then move to
                    // the first saved slot if that one is empty, and scoresMode to the first slot
                    // with scores.
                    this.selectionOffset = this.screen.themeIndex;

                    this.ready = true;
                    this.arrowFrames[0] = 2;
                    this.arrowFrames[1] = 3;
                    this.selectedSlot = this.screen.themeIndex;

                    if (screenId != 2) {
                        // find first available slot
                        if (this.screen.savedGames[this.selectedSlot] == 0) {
                            for (int j = 0; j < 3; j++) {
                                if (this.screen.savedGames[j] == 1) {
                                    this.selectedSlot = j;
                                    this.selectionOffset = this.selectedSlot;
                                    break;
                                }

                            }

                        }

                        // pick a slot that has scores
                        this.scoresMode = this.selectedSlot + 1;

                        if (!hasProgress(this.scoresMode - 1)) {
                            for (int p = 0; p < 3; p++) {
                                if (hasProgress(p)) {
                                    this.scoresMode = p + 1;
                                    break;
                                }
                            }

                        }
                    }

                    break;

                case 5: // Options
                    if (!this.screen.hasThemes) {
                        this.itemEnabled[screenId][5] = 0;
                    } else {
                        this.itemEnabled[screenId][5] = 1;
                    }

                    break;

                // Help and credits are rewrapped on every open and start at the top.
                case 6: // Help
                    this.wrappedText = GameUtils.wrapText(this.helpText, this.font,
                            this.textWrapWidth, true);

                    initListScroll();
                    this.ready = true;
                    break;

                case 7: // Credits same as Help
                    this.wrappedText = GameUtils.wrapText(this.creditsText, this.font,
                            this.textWrapWidth, true);

                    initListScroll();
                    this.ready = true;
                    break;

                case 8: // Pause
                    this.quitting = false;
                    this.ready = false;
                    break;

                case 9:
                    savedCursors[screenId] = 1;
                    break;

                case 10: // Enter Name
                    // Copies eight characters of the stored name, then cuts nameLength at the
                    // first space. Example: a stored name of three letters and five spaces gives
                    // nameLength 3.
                    this.nameLength = 8;
                    this.gridColumn = 0;
                    this.gridRow = 0;
                    clearName();
                    clearOnType = true;
                    GameUtils.copyChars(this.nameBuffer, this.screen.currentName(), this.nameLength);

                    // name length is up to the first space
                    for (int m = 0; m < this.nameLength; m++) {
                        if (this.nameBuffer[m] == ' ') {
                            this.nameLength = m;
                            break;
                        }

                    }

                    this.ready = true;
                    break;

                case 22: // Select Level
                    int levels;

                    if (!GameCanvas2.cheatUnlocked) {
                        levels = this.screen.bestLevel[1];

                    } else {
                        levels = this.screen.lastLevel + 1;
                    }

                    // Level select is rebuilt each time: a title, one item per reachable level
                    // labelled from menuText[21][6] with its number, and a back item last, all
                    // enabled.
                    this.menuText[22] = new String[levels + 2];
                    this.itemEnabled[22] = new int[levels + 2];
                    this.menuText[22][0] = this.menuText[21][6];
                    int k = 1;

                    for (int j = 0; j < levels; j++) {
                        this.menuText[22][k] = this.menuText[21][6]
                                + " - " + (j + 1);

                        this.itemEnabled[22][k] = 1;
                        k++;
                    }

                    // back item
                    this.menuText[22][k] = this.menuText[21][7];
                    this.itemEnabled[22][k] = 1;
                    savedCursors[screenId] = 1;
                    this.ready = true;
                    break;

                default:
                    break;
            }

            // Labels are chosen and the screen switched only after the per-screen work, which in
            // the pause case still reads the previous screenId.
            setSlotForScreen(screenId);
            this.screenId = screenId;
            this.menuItems = menuText[screenId];
            this.savedCursor = this.menuCursor;
            this.menuCursor = 1;
            this.firstVisible = 1;
            // Setting labels are rewritten before widths are measured.
            refreshOptionLabels();

            // List screens recount enabled items and clamp the cursor to 1..enabledCount before
            // fitting the window.
            switch (this.screenId) {
                case 1:
                case 2:
                case 3:
                case 5:
                case 8:
                case 9:
                case 22:
                    countEnabledItems();

                    // fix invalid selection
                    if (this.savedCursors[this.screenId] > this.enabledCount) {
                        this.savedCursors[this.screenId] = this.enabledCount;
                    }

                    if (this.savedCursors[this.screenId] < 1) {
                        this.savedCursors[this.screenId] = 1;
                    }

                    updateVisibleRange();
                    break;

                default:
                    break;
            }

            // The frame width starts from the widest item, title included.
            int width = 0;
            int n = 0;

            this.textBoxWidth = 0;

            for (n = 0; n < this.menuItems.length; n++) {
                if ((width = this.font.measureWidth(this.menuItems[n])) > this.textBoxWidth) {
                    this.textBoxWidth = width;
                }

            }

            // include the option values that can replace item texts
            switch (this.screenId) {
                // The options screen also measures value rows 11 to 14, which can replace its item
                // texts; pause measures only row 14.
                case 5:
                    for (n = 11; n < 15; n++) {
                        for (int p = 0; p < this.menuText[n].length; p++) {
                            if ((width = this.font.measureWidth(this.menuText[n][p])) > this.textBoxWidth) {
                                this.textBoxWidth = width;
                            }

                        }

                    }

                    break;

                case 8:
                    for (n = 14; n < 15; n++) {
                        for (int p = 0; p < this.menuText[n].length; p++) {
                            if ((width = this.font.measureWidth(this.menuText[n][p])) > this.textBoxWidth) {
                                this.textBoxWidth = width;
                            }

                        }

                    }

                    break;

                default:
                    break;
            }

            // Marker spacing is taken from the text width before the frame padding below is added.
            this.textWidthAdjust = this.textBoxWidth - 2;
            this.halfTextWidth = this.textWidthAdjust / 2;

            // choose minimum screen width
            if (this.textBoxWidth < this.screen.screenWidth / 4) {
                this.textBoxWidth = this.screen.screenWidth / 4;
            }

            // plus space for the frame and markers
            this.textBoxWidth += this.textBoxWidth / 20 + this.screen.getSkinValue(5, 0) * 4;

            // The text width is first raised to a quarter of the screen if smaller, then padded by
            // 5% plus four marker widths, and capped here at the screen width.
            if (this.textBoxWidth > this.screen.screenWidth) {
                this.textBoxWidth = this.screen.screenWidth;
            }
        } catch (Exception exc) {
        }
    }

    /**
     * Writes into the shared table, so menuItems, which refers to the same row, shows the change
     * at once.
     */
    private final void setMenuText(int screenIdx, int itemIdx, String text) {
        this.menuText[screenIdx][itemIdx] = text;
    }

    /**
     * Opens a centred dialog of the given kind with its text from menuText[20]; height is the base
     * height for one line. Kinds 1 and 2 add a line with a level number: the current level with
     * menuText[21][11] appended for kind 1, the next level for kind 2. The popup takes over input
     * until handleKey closes it.
     */
    public final void openPopup(int kind, int height) {
        this.screen.canContinue = false;
        this.dialogKind = kind;
        this.dialogLineCount = 1;

        switch (kind) {
            case 1:
            case 2:
                int shownLevel = this.screen.level;

                if (kind == 2) {
                    shownLevel++;
                }

                this.dialogLines = new String[2];
                this.dialogLines[0] = this.menuText[20][kind];
                this.dialogLines[1] = this.menuText[21][6] + " "
                        + shownLevel;

                if (kind == 1) {
                    this.dialogLines[1] = this.dialogLines[1] + " " + this.menuText[21][11];
                }

                this.dialogLineCount = 2;
                break;

            default:
                this.dialogLines = new String[1];
                this.dialogLines[0] = this.menuText[20][kind];
                break;
        }

        this.popupWidth = this.font.measureWidth(this.dialogLines[0]);

        for (int i = 0; i < this.dialogLineCount; i++) {
            if (this.font.measureWidth(this.dialogLines[i]) > this.popupWidth) {
                this.popupWidth = this.font.measureWidth(this.dialogLines[i]);
            }

        }

        // Width is the widest line plus half a line and 4; each extra line adds a line height and
        // 3 to the height.
        this.popupWidth += this.font.getLineHeight() / 2 + 4;
        this.popupHeight = height;

        if (this.dialogLineCount > 1) {
            this.popupHeight += (this.font.getLineHeight() + 3)
                    * (this.dialogLineCount - 1);
        }

        this.textDx = 0;

        // Text starts above the centre: half a line for one line, one line per extra line
        // otherwise. Example: two lines of height 10 start 10 above the centre and step by 13.
        if (this.dialogLineCount > 1) {
            this.textDy = -(this.font.getLineHeight() * (this.dialogLineCount - 1));
        } else {
            this.textDy = -(this.font.getLineHeight() / 2);
        }

        this.lineStep = this.font.getLineHeight() + 3;
        this.textAlign = Graphics.TOP | Graphics.HCENTER;
        this.popupOpen = true;

        // Label targets per kind; kind 4 asks for labels 8 and 9.
        switch (kind) {
            case 1:
            case 2:
                setSlotTargets(1, 0);
                this.slideY = -1;
                this.detailPos = -1;
                break;

            case 3:
                setSlotTargets(0, 0);
                this.slideY = -1;
                this.detailPos = -1;
                break;

            case 4:
                setSlotTargets(8, 9);
                break;

            case 5:
                setSlotTargets(0, 0);
                this.slideY = -1;
                this.detailPos = -1;
                break;

            default:
                break;
        }

        // Both labels restart their rise for every kind, including 4.
        this.slideY = -1;
        this.detailPos = -1;

        // The owner's flags are set the same way setupPanel sets them.
        this.screen.inputGate = false;
        this.screen.inMenu = true;
        this.screen.menuOn = true;
    }

    /**
     * Shows message in a scrolling panel, with top passed as the panel's centre y; any key after
     * the delay closes it as kind 1. Labels are hidden and the arrows use frames 0 and 1.
     */
    public final void showAlert(int centerX, int top, int width, int height, String message) {

        setupPanel(centerX, top, width, height, message);

        this.alertOpen = true;

        setSlotTargets(0, 0);

        this.detailPos = -1;
        this.slideY = -1;
        this.arrowFrames[0] = 0;
        this.arrowFrames[1] = 1;

        this.animDone = false;
        this.alertTimer = 0;
        this.alertKind = 1;
    }

    /**
     * Sizes the alert panel and wraps text to fit inside its borders. If more lines result than
     * fit, the text is wrapped again narrower to leave room for the scrollbar, and the scroll
     * range becomes lines minus visible lines, at least 1. Example: 80 of text height with lines
     * of 10 fits 8, so 12 lines give listScrollMax 4. It also resets scrolling and makes the next
     * paint dim the background.
     */
    private void setupPanel(int centerX, int centerY, int width, int height, String text) {

        this.listScroll = 0;
        this.listScrollMax = 0;

        this.panelWidth = width;
        this.panelHeight = height;

        this.panelX = centerX;
        this.panelY = centerY;

        int textAreaH = this.panelHeight
                - this.screen.getSkinValue(3, 1) * 2;

        int textAreaW = this.panelWidth
                - this.screen.getSkinValue(3, 0) * 2;

        this.popupLines = GameUtils.wrapText(text, this.font, textAreaW, true);

        int visibleLines = textAreaH / this.font.getLineHeight();
        this.hasScrollbar = false;

        if (visibleLines < this.popupLines.length) {

            // rewrap leaving room for the scrollbar
            int wrapWidth = this.panelWidth
                    - (this.screen.getSkinValue(3, 0) * 2
                            + this.screen.getSkinValue(2, 0)
                            + (this.screen.getSkinValue(2, 0) >> 2));

            this.popupLines = GameUtils.wrapText(text, this.font, wrapWidth, true);

            // scrollbar needed - compute the scroll range
            this.hasScrollbar = true;
            this.listScrollMax = (this.popupLines.length - visibleLines);

            if (this.listScrollMax < 1) {
                this.listScrollMax = 1;
            }

        }

        this.screen.inputGate = false;
        this.screen.inMenu = true;
        this.screen.menuOn = true;

        this.screen.canContinue = false;
    }
}
