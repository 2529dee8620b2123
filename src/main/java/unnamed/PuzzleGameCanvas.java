/*
 * Runs a whole J2ME game on one canvas: splash, main and options menus, help, hall of fame, name
 * entry, story pages and a timed 3×3 tap board, all chosen by the byte field state. keyPressed and
 * the worker thread's run() change state and call enterState, which draws each new screen into the
 * off-screen screenBuffer. paint copies that buffer and then lays the live parts on top: menu
 * highlight, health and progress bars, score, counter and pause panel. During play, run() steps
 * about every 20 ms, ages, spawns and expires cells in cellState and calls drawBoard, while
 * keyPressed only marks the pressed cell for the next logic step. Settings, the name and
 * high-score slots live in static GameMidlet fields and are saved through GameMidlet.store.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.zennovia.r.GameMidlet;

/**
 * The state byte selects the screen. 0 and 1 are the splash, 10 the main menu, 100, 101, 104 and
 * 107 the options screens, 90 help and 70 the hall of fame. A game runs through 13–14 (level
 * title), 15–16 (intro pages), 20–22 (briefing), 24–25 (board) and 30–31 (outro pages). It ends in
 * 35–36 (closing pages) when health drops below 0 or the pause panel ends it. In most pairs the
 * first value is drawn and the second waits for keys.
 */
public final class PuzzleGameCanvas extends GameCanvas implements Runnable {

    private byte menuIndex = 0;   // < Пункт меню: Новая игра - 0, Опции - 1, Лучшие - 2, Помощь - 3, Выход - 4
    private byte optionIndex = 0; // < Пункт меню опций: 0..2 - настройки, 3 - назад
    private byte menuItemHeight = 0; // < Высота элемента меню
    /**
     * Cell pitch without the gap: the cell image height plus 2, set in startGame. Cells are filled
     * cellSize - 1 square at an offset of 1, so the bevel lines fit around them.
     */
    private byte cellSize = 0;
    /**
     * boardTop and boardLeft are the pixel origin of the 3×3 board, computed in state 24.
     * drawBoard and the partial repaint in run() both use them.
     */
    private byte boardTop = 0;
    /**
     * Highlighted half of the pause panel: 0 is the top half, 1 the bottom. It is set to 1 each
     * time the panel opens.
     */
    private byte panelPage = 0;
    private byte panelHeight = 0;
    private byte panelWidth = 0;
    private byte boardLeft = 0;
    private byte cellGap = 0;
    private byte topY = 0;
    private byte leftX = 0;
    /**
     * Stars drawn on barBackground: 4 at start and 5 after a type-6 bonus. This matches maxHealth
     * 200 or 250 at 50 per icon of barFill.
     */
    private byte starCount = 4;
    private byte level = 0;
    /**
     * Number of occupied cells. spawnRandomCell and the level-9 refill raise it, and expiry lowers
     * it. The aging loop in run() is skipped while it is 0, and a level ends once it is 0 with the
     * timer stopped.
     */
    private byte activeCount = 0;
    private byte barWidth = 0;
    private byte linkWidth = 0;
    /**
     * Column of spawnTable in use; loadLevelAssets resets it to 0 for each level.
     */
    private byte levelQuarter = 0;
    private byte digitHeight = 0;
    private byte digitWidth = 0;
    private byte bonusWeightTotal = 0;
    private byte counterHeight = 0;
    private byte counterWidth = 0;
    private byte counterX = 0;
    /**
     * Presses left from a type-7 bonus. While it is above 0, a press goes straight to the pressed
     * cell without link redirection and removes 4 hits.
     */
    private byte boostedPresses = 0;
    private byte[] helpText;
    private byte headerHeight = 0;
    private byte footerHeight = 0;
    private byte scrollOffset = 0;
    private byte nameY = 0;
    private byte gridX = 0;
    private byte gridCell = 0;
    private byte selectedCol = 0;
    private byte selectedRow = 0;
    /**
     * Help-screen scroll request held while a key is down: 1 scrolls forward, 2 back and 0 stops.
     * keyReleased clears it, and run() applies one step per frame.
     */
    private byte scrollDir = 0;
    /**
     * Scroll offset of the current story page, passed to drawBytesScrolled. sliderMax caps it and
     * is lowered to the current value once the text painter reports full progress.
     */
    private byte sliderValue = 0;
    private byte sliderMax = 100;
    private Image screenBuffer;
    private Image backgroundImage;
    private Image overlayImage;
    private Image barBackground;
    private Image barFill;
    private Image healthImage;
    private Image starImage;
    private Image cellImage;
    private Image[] tileImages;
    private Image numberSheet = null;
    private Image scoreImage;
    private Image digitSheet;
    private Image[] symbolImages;
    private Image linkSheet = null;
    private Image leftImage = null;
    private Image rightImage = null;
    private Image padImage = null;
    private Image padImageActive = null;
    private Image counterImage = null;
    public Thread gameThread;
    private MidiPlayer soundPlayer = null;
    /**
     * Nine cells in row-major order (x = index % 3, y = index / 3). Column 0 is the type (0 empty,
     * 1..10), 1 the flash frames left, 2 the age in logic steps, 3 set to 1 once the hits are used
     * up, 4 the hits left, 5 the target cell of a type-4 link, and 6 set to 1 once the cell has
     * become a bonus.
     */
    private short[][] cellState = new short[9][7];
    /**
     * Age marks, in logic steps, where a cell's frame or fate changes; isThreshold asks for a
     * board redraw at each of them. At two 20 ms frames per step, a cell shows its full frame from
     * age 7 to 122 (about 4.6 s), fades by 127 and is removed at 178.
     */
    private final short[] thresholds = {
        1 /* 0 */, 2 /* 1 */, 3 /* 2 */, 5 /* 3 */, 7 /* 4 */, 22 /* 5 */, 47 /* 6 */, 72 /* 7 */, 97 /* 8 */, 123 /* 9 */, 125 /* 10 */, 127 /* 11 */, 176 /* 12 */, 178 /* 13 */
    };
    /**
     * Presses needed to clear a cell, indexed by type - 1. Type 10 is used only for cell 1 on
     * level index 9 and needs 50.
     */
    private final short[] hitsToClear = {1, 2, 3, 1, 1, 4, 1, 1, 4, 50};
    /**
     * Cap on active cells, indexed [GameMidlet.difficulty][level][levelQuarter].
     */
    private final byte[][][] spawnTable = {
        {{1, 1, 2, 3}, {1, 2, 3, 4}, {2, 2, 3, 4}, {2, 3, 4, 4}, {2, 3, 4, 4}, {2, 3, 4, 4}, {3, 3, 4, 5}, {3, 3, 4, 4}, {3, 4, 4, 5}, {1, 4, 3, 4}},
        {{1, 2, 2, 3}, {2, 3, 3, 4}, {3, 3, 3, 4}, {2, 3, 4, 4}, {2, 3, 4, 5}, {3, 4, 4, 5}, {3, 4, 5, 5}, {3, 4, 4, 6}, {4, 5, 5, 6}, {1, 6, 3, 4}},
        {{2, 2, 3, 3}, {2, 3, 4, 4}, {3, 4, 4, 5}, {3, 4, 5, 5}, {3, 4, 5, 5}, {4, 4, 5, 6}, {4, 4, 5, 7}, {4, 5, 6, 7}, {4, 6, 6, 7}, {1, 7, 3, 4}},};
    /**
     * Frames per tile image "t<n>", indexed by type - 1. Types 5, 7, 9 and 10 have a fourth frame,
     * which drawBoard shows during their age windows 22..46 and 72..96.
     */
    private final byte[] tileSlices = {3, 3, 3, 3, 4, 3, 4, 3, 4, 4};
    /**
     * Story sequences, two rows per level: row level * 2 is the intro and row level * 2 + 1 the
     * outro. Each row is {first "d" text entry, page count, left image number, right image
     * number}, the images being "s<n>". Entries run on without gaps, so row 3 starts at 9 because
     * row 2 starts at 6 with 3 pages.
     */
    private final byte[][] levelData = {{0, 3, 3, 2}, {3, 3, 3, 2}, {6, 3, 3, 2}, {9, 4, 2, 4}, {
        13, 5, 2, 3
    }, {18, 2, 4, 2}, {20, 3, 3, 1}, {23, 5, 3, 1}, {28, 7, 0, 1}, {35, 6, 0, 1}, {41, 6, 0, 1}, {47, 4, 4, 1}, {
        51, 6, 3, 2
    }, {57, 4, 2, 3}, {61, 6, 4, 2}, {67, 3, 4, 2}, {70, 3, 4, 2}, {73, 3, 4, 2}, {76, 3, 3, 2}, {79, 3, 4, 2}
    };
    /**
     * Same layout as a levelData row, for the closing sequence. Its text starts at 82, right after
     * the last outro (79 + 3).
     */
    private final byte[] closingData = {82, 3, 4, 2};
    /**
     * Per level, cumulative weights for bonus types as {type - 1, upper bound}. The last bound
     * becomes bonusWeightTotal.
     */
    private final byte[][][] bonusWeights = {
        {{0, 10}, {1, 20}, {2, 22}, {5, 23}},
        {{0, 10}, {1, 20}, {2, 22}, {5, 23}},
        {{0, 10}, {1, 20}, {2, 24}, {3, 25}, {6, 26}, {5, 27}},
        {{0, 10}, {1, 20}, {2, 24}, {3, 25}, {6, 26}, {5, 27}},
        {{0, 10}, {1, 20}, {2, 26}, {3, 29}, {4, 30}, {5, 31}},
        {{0, 10}, {1, 20}, {2, 26}, {3, 29}, {5, 30}},
        {{0, 10}, {1, 20}, {2, 28}, {3, 31}, {6, 32}, {5, 33}},
        {{0, 10}, {1, 20}, {2, 26}, {3, 29}, {4, 30}, {5, 31}},
        {{0, 10}, {1, 20}, {2, 30}, {3, 33}, {4, 34}, {5, 35}, {6, 36}},
        {{0, 10}, {1, 20}, {2, 30}, {3, 33}, {4, 34}, {5, 35}, {6, 36}}
    };
    /**
     * Per type - 1: {score for using up all hits, health lost if the cell expires with hits left}.
     * Example: type 2 needs 2 presses and gives 10 points, or costs 15 health if it runs out
     * unpressed.
     */
    private final int[][] pointCosts = {{5, 10}, {10, 15}, {5, 0}, {20, 15}, {10, 25}, {15, 15}, {20, 30}, {0, 0}, {25, 35}, {5, 0}};
    /**
     * Width of one frame of each tile image, computed as image width / tileSlices by
     * loadLevelAssets.
     */
    private byte[] tileWidths;
    /**
     * Page within the current story row; it is added to the row's first entry to pick the text.
     */
    private byte storyPage = 0;
    private Random rng = new Random();
    /**
     * Set during a frame when the board changed. run() then redraws the board into the buffer and
     * repaints only the board rectangle.
     */
    private boolean needsRedraw = false;
    /**
     * True while any cell's flash counter is above 0. run() also needs it set before it applies
     * the press waiting in selectedCell.
     */
    private boolean flashing = false;
    /**
     * Asks for a full repaint in the next frame, for health, score, counter or progress changes.
     */
    private boolean repaintPending = false;
    /**
     * Result of the last help-text draw; forward scrolling stops while it is false.
     */
    private boolean scrollEnabled = true;
    /**
     * Ends the play loop in run(). nextLevel and triggerDefeat set it, and a new level clears it.
     */
    private boolean levelEnded = false;
    private boolean bonusTriggered = false;
    /**
     * While true, cells spawn and progress advances. It turns false when progress passes 100 or
     * when level index 9's cell 1 expires.
     */
    private boolean timerRunning = true;
    /**
     * While true, keyPressed drops every key. enterState sets it together with a thread whose
     * run() only sleeps 500 ms and clears it, so a repeated key cannot skip the screen that was
     * just drawn.
     */
    private boolean busy = false;
    private boolean doubleHits = false;
    private boolean soundLoaded = false;
    /**
     * Layout switches set from screenHeight in onReady. Wide (above 160) splits story pages into
     * halves and fits the briefing on one screen. Medium (above 150) adds bevels and shows 10
     * hall-of-fame rows. Large (above 300) uses a 5 px cell gap and centres the board vertically.
     */
    private boolean wideLayout = true;
    private boolean mediumLayout = false;
    private boolean largeLayout = false;
    /**
     * Returned by drawBytesScrolled for the current story page. While it is true, or sliderValue
     * is above 0, keys 100 and 200 scroll instead of turning the page.
     */
    private boolean textOverflows = false;
    private Graphics graphics; // Кисть
    /**
     * Cell the next logic step will press, or -1. keyPressed sets it, and run() resets it after
     * activateCell.
     */
    private int selectedCell = -1;
    private int statusY = 0;
    /**
     * Percent of levelTimeMs elapsed, raised by at most one per frame; the progress bar shows 100
     * - progress.
     */
    private int progress = 0;
    private int score = 0;
    /**
     * Ranges up to maxHealth; going below 0 calls triggerDefeat. paint shows health / 250 of
     * barFill, so 200 shows four of its five icons.
     */
    private int health = 200;
    private int maxHealth = 200;
    private int counterY = 0;
    private int backY = 0;
    private int backX = 0;
    /**
     * Length of a level's spawning phase: 70000 ms over 100 percent steps is 700 ms per step.
     */
    private long levelTimeMs = 70000;
    /**
     * Time the board appeared. Each pause shifts it forward, so paused time does not count toward
     * progress.
     */
    private long startMillis = 0;
    private long padStartMillis;
    /**
     * Per level: true when the briefing shows frame 2 of that level's tile image, false when it
     * loads the separate image "h<level>".
     */
    private final boolean[] levelHasImage = {true, true, true, false, false, true, false, true, false, false};
    /**
     * True while the pause panel is open; the play loop then only repaints and cells stop aging.
     */
    public boolean padActive = false;
    /**
     * Current screen, see the class comment. It is written both from key events and from the
     * worker threads.
     */
    public byte state = 0;

    /**
     * Builds the buffer here only when sizeAware is false; otherwise onReady is not called from
     * the constructor.
     */
    public PuzzleGameCanvas() {
        if (!sizeAware) {
            onReady();
        }
    }

    /**
     * Creates the off-screen buffer the canvas draws into and paints the splash image centred on a
     * dark fill. It then sets the layout flags from screenHeight. The first paint shows this
     * buffer and starts the worker thread.
     */
    public final void onReady() {
        this.screenBuffer = Image.createImage(screenWidth, screenHeight); // Двойная буфферизация
        this.graphics = this.screenBuffer.getGraphics();
        this.graphics.setColor(0x434C2E);
        this.graphics.fillRect(0, 0, screenWidth, screenHeight);
        Image splashImage = GameMidlet.loadImage("f"); // Всё равно покажем эту картинку пока загружается игра
        if (splashImage != null) {
            this.graphics.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        // Example: a screen 208 high is wide and medium but not large; one 144 high is none of
        // them.
        this.wideLayout = screenHeight > 160;
        this.mediumLayout = screenHeight > 150;
        this.largeLayout = screenHeight > 300;
    }

    /**
     * Always copies screenBuffer first and then overlays what changes without rebuilding the
     * buffer. States 0 and 24 are one-shot: each moves state on and starts a worker thread, so the
     * first paint in them launches the splash timer or the play loop.
     */
    public final void paint(Graphics g) {
        super.paint(g);
        // First paint: shows the splash buffer, moves to state 1 and starts the thread that waits
        // 3 s before opening the menu.
        if (this.state == 0) {
            g.drawImage(this.screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            this.state = (byte) (this.state + 1); // < Выполнить одиножды
            this.gameThread = new Thread(this);
            this.gameThread.start();
        } else if (this.state == 10 || this.state == 100 || this.state == 101 || this.state == 104) {
            g.drawImage(this.screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            // Clears any translation left on g before moving to the menu's origin.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.translate(this.backX, this.backY);
            g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            // The overlay art is drawn only inside a band one item tall at index * (menuItemHeight
            // - 1), so only the selected row shows the highlighted art. Example: menuItemHeight 21
            // and index 2 clip y 40..60 of the menu.
            if (this.state == 10) {
                g.setClip(0, this.menuIndex * (this.menuItemHeight - 1), this.backgroundImage.getWidth(), this.menuItemHeight);
            } else if (this.state == 100) {
                g.setClip(0, this.optionIndex * (this.menuItemHeight - 1), this.backgroundImage.getWidth(), this.menuItemHeight);
            } else if (this.state == 101) {
                g.setClip(0, GameMidlet.soundSetting * (this.menuItemHeight - 1), this.backgroundImage.getWidth(), this.menuItemHeight);
            } else if (this.state == 104) {
                g.setClip(0, GameMidlet.difficulty * (this.menuItemHeight - 1), this.backgroundImage.getWidth(), this.menuItemHeight);
            }
            g.drawImage(this.overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, screenWidth, screenHeight);
        } else if (this.state == 14 || this.state == 16 || this.state == 21 || this.state == 22 || this.state == 31 || this.state == 36 || this.state == 90 || this.state == 70) {
            g.drawImage(this.screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else if (this.state == 24) {
            g.drawImage(this.screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.barBackground, this.leftX + 1, this.topY + (this.mediumLayout ? 1 : 0), Graphics.TOP | Graphics.LEFT);
            g.setColor(0xFF8625);
            g.fillRect(this.boardLeft + 2, this.statusY + 2, this.barWidth - 2, 6);
            // barFill is clipped to health / 250 of its width: with a 60 px bar and health 200,
            // the first 48 px show.
            g.setClip(this.leftX + 2, this.topY + 1, this.barFill.getWidth() * this.health / 250, this.barFill.getHeight());
            g.drawImage(this.barFill, this.leftX + 2, this.topY + 1, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xFF8625);
            // The orange strip shrinks as progress grows: at progress 25 it covers 75% of barWidth
            // - 2.
            g.fillRect(this.boardLeft + 2, this.statusY + 2, (this.barWidth - 2) * (100 - this.progress) / 100, 6);
            g.drawImage(this.scoreImage, screenWidth - this.scoreImage.getWidth() - this.boardLeft, this.statusY + 1, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.counterImage, this.counterX + 1, this.counterY + 1, Graphics.TOP | Graphics.LEFT);
            this.state = 25;
            this.levelEnded = false;
            this.progress = 0;
            this.startMillis = System.currentTimeMillis();
            this.gameThread = new Thread(this);
            this.gameThread.start();
        } else if (this.state == 25) {
            g.drawImage(this.screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.barBackground, this.leftX + 1, this.topY + (this.mediumLayout ? 1 : 0), Graphics.TOP | Graphics.LEFT);
            g.setClip(this.leftX + 2, this.topY + (this.mediumLayout ? 1 : 0), this.barFill.getWidth() * this.health / 250, this.barFill.getHeight());
            g.drawImage(this.barFill, this.leftX + 2, this.topY + (this.mediumLayout ? 1 : 0), Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xFF8625);
            g.fillRect(this.boardLeft + 2, this.statusY + 2, (this.barWidth - 2) * (100 - this.progress) / 100, 6);
            g.drawImage(this.scoreImage, screenWidth - this.scoreImage.getWidth() - this.boardLeft, this.statusY + 1, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.counterImage, this.counterX + 1, this.counterY + 1, Graphics.TOP | Graphics.LEFT);
            // The pause panel is centred with a 1 px border. padImageActive is clipped to the half
            // chosen by panelPage, so only that half shows its highlighted version.
            if (this.padActive) {
                g.setColor(0x465838);
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                g.translate((screenWidth - this.panelWidth >> 1) - 1, (screenHeight - this.panelHeight >> 1) - 1);
                g.fillRect(0, 0, this.panelWidth + 2, this.panelHeight + 2);
                g.drawImage(this.padImage, 1, 1, Graphics.TOP | Graphics.LEFT);
                g.setClip(1, this.panelPage * (this.panelHeight >> 1) + 1, this.panelWidth, this.panelHeight >> 1);
                g.drawImage(this.padImageActive, 1, 1, Graphics.TOP | Graphics.LEFT);
                g.translate(-g.getTranslateX(), -g.getTranslateY());
            }
        } else if (this.state == 107) {
            g.drawImage(this.screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xFF8625);
            // Cursor box around the selected glyph. gridX is the centre of column 0, so
            // subtracting half a cell gives the cell's left edge; rows are lineHeight + 2 apart.
            g.drawRect(this.gridX + this.gridCell * this.selectedCol - (this.gridCell >> 1), this.nameY + (GameMidlet.instance.fontLoader.lineHeight + 2) * this.selectedRow - 1, this.gridCell - 1, GameMidlet.instance.fontLoader.lineHeight + 1);
        }

    }

    /**
     * Dispatches on state. Most branches change state and call enterState, which draws the next
     * screen and repaints. Branches that only move a cursor fall through to the repaint at the
     * end. On the board, a press is only recorded, and the play loop applies it.
     */
    public final void keyPressed(int keyCode) {
        if (this.busy) {
            return;
        }
        int key = mapKeyCode(keyCode);
        // A key during the splash opens the menu at once. When the splash thread later calls
        // enterState, it finds state 10 and returns without drawing.
        if (this.state == 1) {
            enterState();
            return;
        } else if (this.state == 10) {
            // Key 10000 opens the highlighted item. Keys 100 and 200 step the index down or up,
            // wrapping over the five items.
            if (keyMatches(key, 10000)) {
                if (this.menuIndex == 4) {
                    GameMidlet.shutdown();
                    return;
                } else if (this.menuIndex == 3) {
                    this.state = 90;
                    enterState();
                    return;
                } else if (this.menuIndex == 2) {
                    this.state = 70;
                    enterState();
                    return;
                } else if (this.menuIndex == 1) {
                    this.state = 100;
                    this.optionIndex = 0;
                    enterState();
                    return;
                } else if (this.menuIndex == 0) {
                    startGame();
                    return;
                }
            } else if (keyMatches(key, 100)) {
                this.menuIndex = (byte) (this.menuIndex > 0 ? this.menuIndex - 1 : 4);
            } else if (keyMatches(key, 200)) {
                this.menuIndex = (byte) (this.menuIndex < 4 ? this.menuIndex + 1 : 0);
            }
        } else if (this.state == 14) {
            this.state = 15;
            enterState();
            return;
        } else if (this.state == 16) {
            // Story page. While the text can scroll, keys 100 and 200 move sliderValue and redraw
            // the page in place. Any other key, or a scroll key already at its limit, turns the
            // page.
            boolean advance = true;
            if (this.textOverflows || this.sliderValue > 0) {
                if (keyMatches(key, 100) || keyMatches(key, 200)) {
                    if (keyMatches(key, 100) && this.sliderValue > 0) {
                        this.sliderValue--;
                        drawTextPanel(GameMidlet.loadResourceEntry(this.levelData[this.level * 2][0] + this.storyPage, "d"));
                        advance = false;
                    }

                    if (keyMatches(key, 200) && this.sliderValue < this.sliderMax) {
                        this.sliderValue++;
                        drawTextPanel(GameMidlet.loadResourceEntry(this.levelData[this.level * 2][0] + this.storyPage, "d"));
                        advance = false;
                    }
                }
            }

            if (advance) {
                // After the last intro page the images are dropped, so the next sequence loads its
                // own, and the briefing (state 20) follows.
                if (this.storyPage == this.levelData[this.level * 2][1] - 1) {
                    this.leftImage = null;
                    this.rightImage = null;
                    this.storyPage = 0;
                    this.state = 20;
                } else {
                    this.storyPage++;
                    this.state = 15;
                }
                enterState();
                return;
            } else {
                repaint();
                return;
            }
        } else if (this.state == 21) {
            enterState();
            return;
        } else if (this.state == 22) {
            // Leaving the briefing starts the music looping and builds the board in state 24.
            this.state = 24;
            if (this.soundPlayer != null) {
                this.soundPlayer.play(true);
            }
            enterState();
            return;
        } else if (this.state == 25) {
            if (!this.padActive) {
                // Key 10 opens the pause panel, which freezes the level clock until it closes.
                if (keyMatches(key, 10)) {
                    setPadActive(true);
                    return;
                } else if (keyMatches(key, 11) || keyMatches(key, 12) || keyMatches(key, 13)
                        || keyMatches(key, 14) || keyMatches(key, 15) || keyMatches(key, 16)
                        || keyMatches(key, 17) || keyMatches(key, 18) || keyMatches(key, 19)) {
                    // For keys whose last two digits are 11..19 this gives cells 0..8. A bonus
                    // cell, or any cell while boostedPresses runs, is taken as pressed. Otherwise a
                    // type-4 cell linked to the pressed cell takes the hit instead; failing that,
                    // pressing a type-4 cell passes the hit to its target.
                    int cell = key % 100 - 11;
                    if (this.cellState[cell][6] > 0 || this.boostedPresses > 0) {
                        this.selectedCell = cell;
                    } else {
                        this.selectedCell = findLinkedCell(cell);
                        if (this.selectedCell < 0) {
                            this.selectedCell = this.cellState[cell][0] == 4 ? this.cellState[cell][5] : cell;
                        }
                    }

                    this.cellState[this.selectedCell][1] = 4;
                    this.flashing = true;
                    return;
                }
                return;
            } else {
                // In the pause panel, key 10000 on page 0 ends the game through triggerDefeat, and
                // on page 1 it resumes. Keys 100 and 200 flip the page.
                if (keyMatches(key, 10000)) {
                    if (this.panelPage == 0) {
                        setPadActive(false);
                        triggerDefeat();
                        return;
                    } else {
                        setPadActive(false);
                        return;
                    }
                } else if (keyMatches(key, 200) || keyMatches(key, 100)) {
                    this.panelPage = (byte) (this.panelPage == 0 ? 1 : 0);
                }
            }
        } else if (this.state == 31 || this.state == 36) {
            // Outro pages (31) and closing pages (36) use the same scroll rules as the intro. They
            // differ in which story row they read and in what follows the last page.
            if (this.state == 31) {
                boolean advance = true;
                if (this.textOverflows || this.sliderValue > 0) {
                    if (keyMatches(key, 100) || keyMatches(key, 200)) {
                        if (keyMatches(key, 100) && this.sliderValue > 0) {
                            this.sliderValue--;
                            drawTextPanel(GameMidlet.loadResourceEntry(this.levelData[this.level * 2 - 1][0] + this.storyPage, "d"));
                            advance = false;
                        }

                        if (keyMatches(key, 200) && this.sliderValue < this.sliderMax) {
                            this.sliderValue++;
                            drawTextPanel(GameMidlet.loadResourceEntry(this.levelData[this.level * 2 - 1][0] + this.storyPage, "d"));
                            advance = false;
                        }
                    }
                }

                if (advance) {
                    if (this.storyPage == this.levelData[this.level * 2 - 1][1] - 1) {
                        // level was already raised by nextLevel, so level < 10 means another level
                        // follows, starting with its title (13). After the tenth level the score
                        // goes to insertHighScore. A place in the table leads to the hall of fame;
                        // otherwise the game goes to state 1, which enterState turns into the main
                        // menu.
                        if (this.level < 10) {
                            this.leftImage = null;
                            this.rightImage = null;
                            this.storyPage = 0;
                            this.state = 13;
                        } else {
                            this.leftImage = null;
                            this.rightImage = null;
                            if (insertHighScore(this.score)) {
                                this.state = 70;
                                // Setting busy makes the thread started here run only the 500 ms
                                // key lock.
                                this.busy = true;
                                this.gameThread = new Thread(this);
                                this.gameThread.start();
                            } else {
                                this.state = 1;
                            }
                        }
                    } else {
                        this.storyPage++;
                        this.state = 30;
                    }
                    enterState();
                } else {
                    repaint();
                }
            } else {
                boolean advance = true;
                if (this.textOverflows || this.sliderValue > 0) {
                    if (keyMatches(key, 100) || keyMatches(key, 200)) {
                        if (keyMatches(key, 100) && this.sliderValue > 0) {
                            this.sliderValue--;
                            drawTextPanel(GameMidlet.loadResourceEntry(this.closingData[0] + this.storyPage, "d"));
                            advance = false;
                        }

                        if (keyMatches(key, 200) && this.sliderValue < this.sliderMax) {
                            this.sliderValue++;
                            drawTextPanel(GameMidlet.loadResourceEntry(this.closingData[0] + this.storyPage, "d"));
                            advance = false;
                        }
                    }
                }

                if (advance) {
                    if (this.storyPage == this.closingData[1] - 1) {
                        this.leftImage = null;
                        this.rightImage = null;
                        if (insertHighScore(this.score)) {
                            this.state = 70;
                            this.busy = true;
                            this.gameThread = new Thread(this);
                            this.gameThread.start();
                        } else {
                            this.state = 1;
                        }
                    } else {
                        this.storyPage++;
                        this.state = 35;
                    }
                } else {
                    repaint();
                }
            }

            if (this.level == 10 && this.state == 20) {
                if (insertHighScore(this.score)) {
                    this.state = 70;
                    this.busy = true;
                    this.gameThread = new Thread(this);
                    this.gameThread.start();
                } else {
                    this.state = 1;
                }
            }

            enterState();
            return;
        } else if (this.state == 90) {
            // Key 10000 leaves help and drops the text. Keys 200 and 100 start scrolling forward
            // or back, and run() keeps scrolling until keyReleased.
            if (keyMatches(key, 10000)) {
                this.state = 1;
                this.helpText = null;
                enterState();
                return;
            } else if (keyMatches(key, 200)) {
                this.scrollDir = 1;
                return;
            } else if (keyMatches(key, 100)) {
                this.scrollDir = 2;
                return;
            }
            return;
        } else if (this.state == 70) {
            this.state = 1;
            enterState();
            return;
        } else if (this.state == 100) {
            if (keyMatches(key, 10000)) {
                if (this.optionIndex == 3) {
                    this.state = 1;
                    enterState();
                    return;
                } else if (this.optionIndex == 0) {
                    this.state = 101;
                    enterState();
                    return;
                } else if (this.optionIndex == 1) {
                    this.state = 104;
                    enterState();
                    return;
                } else if (this.optionIndex == 2) {
                    this.state = 107;
                    enterState();
                    return;
                }
            } else if (keyMatches(key, 100)) {
                this.optionIndex = (byte) (this.optionIndex > 0 ? this.optionIndex - 1 : 3);
            } else if (keyMatches(key, 200)) {
                this.optionIndex = (byte) (this.optionIndex < 3 ? this.optionIndex + 1 : 0);
            }
        } else if (this.state == 101) {
            // The setting is saved only when leaving with key 10000. Keys 100 and 200 change just
            // the in-memory value, which paint shows as the highlighted band.
            if (keyMatches(key, 10000)) {
                GameMidlet.store.writeSound(GameMidlet.soundSetting);
                this.state = 100;
                enterState();
                return;
            } else if (keyMatches(key, 100)) {
                // GameMidlet.soundSetting toggles between 0 and 1.
                GameMidlet.soundSetting = (byte) (GameMidlet.soundSetting > 0 ? GameMidlet.soundSetting - 1 : 1);
            } else if (keyMatches(key, 200)) {
                GameMidlet.soundSetting = (byte) (GameMidlet.soundSetting < 1 ? GameMidlet.soundSetting + 1 : 0);
            }
        } else if (this.state == 104) {
            if (keyMatches(key, 10000)) {
                GameMidlet.store.writeDifficulty(GameMidlet.difficulty);
                this.state = 100;
                enterState();
                return;
            } else if (keyMatches(key, 100)) {
                // GameMidlet.difficulty cycles 0..2. It indexes spawnTable's three rows and the press
                // damage, so it must stay in that range.
                GameMidlet.difficulty = (byte) (GameMidlet.difficulty > 0 ? GameMidlet.difficulty - 1 : 2);
            } else if (keyMatches(key, 200)) {
                GameMidlet.difficulty = (byte) (GameMidlet.difficulty < 2 ? GameMidlet.difficulty + 1 : 0);
            }
        } else if (this.state == 107) {
            // Key 1000 saves the name length and, if the name is not empty, the name itself, then
            // returns to options. Key 10000 types or deletes at the cursor. Cursor moves wrap; row
            // 3 has only columns 0..6, so moves onto it clamp to 6, and moving right past 6 there
            // wraps to 0.
            if (keyMatches(key, 1000)) {
                GameMidlet.store.writeNameLength(GameMidlet.nameLength);
                if (GameMidlet.nameLength > 0) {
                    GameMidlet.store.writeName(GameMidlet.playerName);
                }
                this.state = 100;
                enterState();
                return;
            } else if (keyMatches(key, 10000)) {
                GameMidlet.playerName = editName(this.selectedCol, this.selectedRow);
                drawNameInput();
            } else if (keyMatches(key, 100)) {
                this.selectedRow = (byte) (this.selectedRow > 0 ? this.selectedRow - 1 : 3);
                if (this.selectedRow == 3 && this.selectedCol > 6) {
                    this.selectedCol = 6;
                }
            } else if (keyMatches(key, 200)) {
                this.selectedRow = (byte) (this.selectedRow < 3 ? this.selectedRow + 1 : 0);
                if (this.selectedRow == 3 && this.selectedCol > 6) {
                    this.selectedCol = 6;
                }
            } else if (keyMatches(key, 400)) {
                this.selectedCol = (byte) (this.selectedCol < 9 ? this.selectedCol + 1 : 0);
                if (this.selectedRow == 3 && this.selectedCol > 6) {
                    this.selectedCol = 0;
                }
            } else if (keyMatches(key, 300)) {
                this.selectedCol = (byte) (this.selectedCol > 0 ? this.selectedCol - 1 : 9);
                if (this.selectedRow == 3 && this.selectedCol > 6) {
                    this.selectedCol = 6;
                }
            }
        } else {
            return;
        }

        repaint();
    }

    /**
     * Only the help screen uses key releases, to stop the continuous scroll.
     */
    public final void keyReleased(int keyCode) {
        if (this.state == 90) {
            this.scrollDir = 0;
        }

    }

    /**
     * Worker thread body; what it does depends on busy and state when it starts. With busy set it
     * only waits 500 ms and unlocks keys. In state 1 it holds the splash for 3 s and opens the
     * menu. In state 25 it runs the play loop until levelEnded, then prepares the next screen. In
     * state 90 it scrolls help for as long as that screen stays up.
     */
    public final void run() {
        if (this.busy) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) { 
            }
            this.busy = false;
            return;
        } else if (this.state == 1) {

            try {
                Thread.sleep(3000L);
            } catch (InterruptedException e) { 
            }

            enterState();
            return;
        } else if (this.state == 25) {
            // tick limits the cell logic (applying presses, aging, expiry) to every second frame.
            // The level-9 refill, spawning, flash decay and the timer run every frame.
            int tick = 1;
            this.needsRedraw = false;
            long nextFrame = System.currentTimeMillis();
            do {
                long now = System.currentTimeMillis();
                // Frame pacing: if the target time has already passed, the loop yields 1 ms and
                // aims 20 ms ahead; otherwise it sleeps until the target.
                if (nextFrame < now) {
                    nextFrame = now + 20L;
                    try {
                        Thread.sleep(1L);
                    } catch (Exception e) { 
                    }
                } else {
                    try {
                        Thread.sleep(nextFrame - now);
                    } catch (Exception e) { 
                    }
                    nextFrame = System.currentTimeMillis() + 20L;
                }
                if (!this.levelEnded) {
                    if (!this.padActive) {
                        if (tick > 0) {
                            --tick;
                        } else {
                            tick = 1;
                            // The flash set by keyPressed lasts 4 frames and loses one per frame,
                            // so it is still on at the next logic frame, when the press is
                            // applied.
                            if (this.flashing && this.selectedCell >= 0) {
                                activateCell();
                                this.selectedCell = -1;
                            }

                            if (this.activeCount > 0) {
                                for (int i = 0; i < 9; ++i) {
                                    if (this.cellState[i][0] > 0) {
                                        this.cellState[i][2]++;
                                        this.needsRedraw = this.needsRedraw || isThreshold(this.cellState[i][2]);
                                        // Level index 9 keeps cell 1 looping. Each time its age
                                        // reaches 47 it is set back to 7, so it only reaches its
                                        // fade once its hits are used up and activateCell jumps
                                        // the age to 122. levelQuarter 1 raises the spawn cap from 1,
                                        // which cell 1 alone fills, to 4, 6 or 7 depending on
                                        // GameMidlet.difficulty.
                                        if (i == 1 && this.level == 9 && this.cellState[1][2] == this.thresholds[6]) {
                                            this.bonusTriggered = true;
                                            this.cellState[1][2] = this.thresholds[4];
                                            this.levelQuarter = 1;
                                        }

                                        // At age 127 a cell has finished fading. A cell whose hits
                                        // were used up, unless it is type 3 or 8, has a 1 in 5
                                        // chance to go on as a bonus. Otherwise the age jumps to
                                        // 176, so the cell is removed two steps later.
                                        if (this.cellState[i][2] == this.thresholds[11]) {
                                            if (this.cellState[i][3] == 1 && this.cellState[i][0] != 3 && this.cellState[i][0] != 8 && randomInt(5) == 0) {
                                                // Ячейка превращается в бонус, тип выбирается по весам уровня
                                                byte roll = (byte) (randomInt(this.bonusWeightTotal) + 1);
                                                // roll runs from 1 to bonusWeightTotal, and the
                                                // first entry whose bound reaches it wins. Example
                                                // on level 0 (total 23): roll 21 passes 10 and 20,
                                                // stops at {2, 22} and gives type 3; only roll 23
                                                // gives type 6.
                                                byte weightIndex = 0;
                                                while (weightIndex < this.bonusWeights[this.level].length && roll > this.bonusWeights[this.level][weightIndex][1]) {
                                                    weightIndex++;
                                                }
                                                // Keeps the index inside the table if no bound
                                                // reaches roll.
                                                if (weightIndex >= this.bonusWeights[this.level].length) {
                                                    weightIndex = (byte) (this.bonusWeights[this.level].length - 1);
                                                }
                                                byte bonusType = (byte) (this.bonusWeights[this.level][weightIndex][0] + 1);
                                                this.cellState[i][0] = bonusType;
                                                // A bonus whose effect is already in force is
                                                // replaced by type 1: type 6 once maxHealth is 250,
                                                // type 5 while doubleHits, type 7 while boostedPresses
                                                // runs.
                                                if (bonusType == 6 && this.maxHealth == 250) {
                                                    this.cellState[i][0] = 1;
                                                }
                                                if (bonusType == 5 && this.doubleHits) {
                                                    this.cellState[i][0] = 1;
                                                }
                                                if (bonusType == 7 && this.boostedPresses > 0) {
                                                    this.cellState[i][0] = 1;
                                                }
                                                // Column 6 makes drawBoard show symbolImages[type -
                                                // 1], and makes presses go straight to this cell.
                                                this.cellState[i][6] = 1;
                                            } else {
                                                this.cellState[i][2] = this.thresholds[12];
                                            }
                                        }

                                        // Removal at age 178. A cell that was never used up costs
                                        // its pointCosts penalty; a used-up cell or a bonus leaves
                                        // without cost.
                                        if (this.cellState[i][2] >= this.thresholds[13]) {
                                            if (this.cellState[i][3] == 0) {
                                                this.health -= this.pointCosts[this.cellState[i][0] - 1][1];
                                                this.repaintPending = true;
                                                if (this.health < 0) {
                                                    triggerDefeat();
                                                }
                                            }

                                            // When level index 9's cell 1 is finally removed, used
                                            // up or not, the timer stops and 5000 points are
                                            // added. The level then ends once the board is empty.
                                            if (this.level == 9 && i == 1) {
                                                this.timerRunning = false;
                                                this.score += 5000;
                                                drawScore();
                                            }

                                            clearCell(i);
                                            --this.activeCount;
                                        }
                                    }
                                }
                            }
                        }

                        // Until bonusTriggered is set, an empty cell 1 on level index 9 is
                        // refilled with type 10, which needs 50 hits (hitsToClear[9]).
                        if (!this.bonusTriggered && this.level == 9 && this.cellState[1][0] == 0) {
                            clearCell(1);
                            this.cellState[1][0] = 10;
                            this.cellState[1][4] = this.hitsToClear[9];
                            ++this.activeCount;
                            this.needsRedraw = true;
                        }

                        // Spawning happens only while the level clock runs, so after time is up
                        // the remaining cells play out and the board empties.
                        if (this.timerRunning) {
                            this.needsRedraw = spawnRandomCell() || this.needsRedraw;
                        }

                        if (this.flashing) {
                            this.needsRedraw = true;
                            decayFlashes();
                        }

                        // Level index 9 has no clock; its end comes from cell 1. Elsewhere
                        // progress rises by one per frame while elapsed time, as a percentage of
                        // levelTimeMs, is above it. Example: 7000 ms into a 70000 ms level the
                        // ratio is 10, so progress climbs to 10.
                        if (this.level != 9 && this.timerRunning && (System.currentTimeMillis() - this.startMillis) * 100L / this.levelTimeMs > this.progress) {
                            ++this.progress;
                            // levelQuarter is the quarter of the level: progress 0..24 gives 0,
                            // 25..49 gives 1, 50..74 gives 2, 75..99 gives 3. It indexes the spawn
                            // cap in spawnTable.
                            this.levelQuarter = (byte) (this.progress / 25 % 4);
                            if (this.progress > 100) {
                                this.timerRunning = false;
                            }

                            this.repaintPending = true;
                        }

                        // nextLevel sets levelEnded, so the loop exits after this frame.
                        if (!this.timerRunning && this.activeCount == 0) {
                            nextLevel();
                        }

                        if (this.repaintPending) {
                            repaint();
                        }

                        // Only the 3×3 board area is repainted after drawBoard. serviceRepaints
                        // makes pending repaints finish before the next frame starts.
                        if (this.needsRedraw) {
                            drawBoard();
                            repaint(this.boardLeft, this.boardTop, this.cellSize * 3 + this.cellGap * 2, this.cellSize * 3 + this.cellGap * 2);
                        }

                        if (this.needsRedraw || this.repaintPending) {
                            this.needsRedraw = false;
                            this.repaintPending = false;
                            serviceRepaints();
                        }
                    } else {
                        repaint();
                    }
                }
            } while (!this.levelEnded);

            // After the loop: state 35, set by triggerDefeat, drops all play images and the music
            // before the closing pages. State 30, set by nextLevel, stops the music, clears the
            // board and loads the next level's tiles unless the last level is done. Any other
            // state returns without drawing.
            if (this.state == 35) {
                this.cellImage = null;
                this.barBackground = null;
                this.barFill = null;
                this.healthImage = null;
                this.starImage = null;
                this.linkSheet = null;
                this.numberSheet = null;
                this.scoreImage = null;
                this.counterImage = null;
                this.digitSheet = null;
                this.storyPage = 0;
                if (this.soundPlayer != null) {
                    this.soundPlayer.release();
                }
                System.gc();
            } else {
                if (this.state != 30) {
                    return;
                }

                this.timerRunning = true;
                if (this.soundPlayer != null) {
                    this.soundPlayer.stop();
                }
                this.storyPage = 0;
                resetBoard();
                this.progress = 0;
                System.gc();
                if (this.level < 10) {
                    loadLevelAssets();
                }
            }
            enterState();
            return;
        } else if (this.state == 90) {
            long nextFrame = System.currentTimeMillis();
            do {
                long now = System.currentTimeMillis();
                if (nextFrame < now) {
                    nextFrame = now + 20L;
                    try {
                        Thread.sleep(1L);
                    } catch (Exception e) { 
                    }
                } else {
                    try {
                        Thread.sleep(nextFrame - now);
                    } catch (Exception e) { 
                    }
                    nextFrame = System.currentTimeMillis() + 20L;
                }
                // Moves scrollOffset one step per frame while a key is held. Forward scrolling
                // stops once scrollEnabled is false, and backward scrolling stops at 0.
                if (this.scrollDir != 0) {
                    if (this.scrollDir == 1) {
                        if (!this.scrollEnabled) {
                            continue;
                        }
                        ++this.scrollOffset;
                    } else if (this.scrollOffset > 0) {
                        --this.scrollOffset;
                    } else {
                        continue;
                    }
                    showHelpScreen(this.scrollOffset);
                }
            } while (this.state == 90);
        }
    }

    /**
     * Redraws a whole story page into screenBuffer. On wide screens the page is split: even pages
     * write in the top half beside leftImage, odd pages in the bottom half beside rightImage, and
     * the active half gets the lighter fill. On narrow screens only that page's image is drawn,
     * and the text uses the full height. A scrollbar appears when the text overflows or is
     * scrolled.
     */
    private void drawTextPanel(byte[] resource) {
        if (this.wideLayout) {
            this.graphics.setColor(this.storyPage % 2 == 0 ? 0x637553 : 0x465838);
            this.graphics.fillRect(0, 0, screenWidth, screenHeight >> 1);
            this.graphics.setColor(this.storyPage % 2 == 1 ? 0x637553 : 0x465838);
            this.graphics.fillRect(0, screenHeight >> 1, screenWidth, screenHeight >> 1);
        } else {
            this.graphics.setColor(0x637553);
            this.graphics.fillRect(0, 0, screenWidth, screenHeight);
        }

        if (this.wideLayout) {
            int divY = (screenHeight >> 1) - 1;
            this.graphics.setColor(0x333B2A);
            this.graphics.drawLine(0, divY, screenWidth, divY);
            this.graphics.setColor(0x040202);
            this.graphics.fillRect(0, divY + 1, screenWidth, 2);
            this.graphics.setColor(0x5A6A32);
            this.graphics.drawLine(0, divY + 3, screenWidth, divY + 3);
            this.graphics.drawImage(this.leftImage, 2, (screenHeight >> 2) - (this.leftImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            this.graphics.drawImage(this.rightImage, screenWidth - this.rightImage.getWidth() - 4, (screenHeight >> 1) + (screenHeight >> 2) - (this.rightImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        } else if (this.storyPage % 2 == 0) {
            this.graphics.drawImage(this.leftImage, 2, (screenHeight >> 2) - (this.leftImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        } else {
            this.graphics.drawImage(this.rightImage, screenWidth - this.rightImage.getWidth() - 4, (screenHeight >> 1) + (screenHeight >> 2) - (this.rightImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        }

        if (this.wideLayout) {
            if (this.storyPage % 2 == 0) {
                this.textOverflows = GameMidlet.instance.textPainter.drawBytesScrolled(resource, this.screenBuffer, 0, GameMidlet.instance.fontLoader.lineHeight + 2, this.sliderValue, this.leftImage.getWidth() + 4, screenWidth - 8, screenHeight >> 1);
            } else {
                this.textOverflows = GameMidlet.instance.textPainter.drawBytesScrolled(resource, this.screenBuffer, 0, (screenHeight >> 1) + GameMidlet.instance.fontLoader.lineHeight + 2, this.sliderValue, 8, screenWidth - 2 - this.rightImage.getWidth(), screenHeight);
            }
        } else if (this.storyPage % 2 == 0) {
            this.textOverflows = GameMidlet.instance.textPainter.drawBytesScrolled(resource, this.screenBuffer, 0, GameMidlet.instance.fontLoader.lineHeight + 2, this.sliderValue, this.leftImage.getWidth() + 4, screenWidth - 8, screenHeight);
        } else {
            this.textOverflows = GameMidlet.instance.textPainter.drawBytesScrolled(resource, this.screenBuffer, 0, GameMidlet.instance.fontLoader.lineHeight + 2, this.sliderValue, 8, screenWidth - 2, screenHeight);
        }

        if (this.textOverflows || this.sliderValue > 0) {
            int panelH = this.wideLayout ? screenHeight >> 1 : screenHeight;
            this.graphics.setColor(0);
            this.graphics.fillRect(this.storyPage % 2 == 0 ? screenWidth - 6 : 1, this.storyPage % 2 == 0 ? 1 : panelH + 3, 5, panelH - 4);
            this.graphics.setColor(0xFF8625);
            this.graphics.drawRect(this.storyPage % 2 == 0 ? screenWidth - 6 : 1, this.storyPage % 2 == 0 ? 1 : panelH + 3, 5, panelH - 4);
            // The thumb position follows BitmapTextPainter.progressPercent, capped at 100, over
            // panelH - 12 px. Once it reports 100, sliderMax is pinned to the current offset, so a
            // further key 200 turns the page.
            this.graphics.fillRect(this.storyPage % 2 == 0 ? screenWidth - 4 : 3, (this.storyPage % 2 == 0 ? 3 : (screenHeight >> 1) + 5) + (BitmapTextPainter.progressPercent >= 100 ? 100 : BitmapTextPainter.progressPercent) * (panelH - 12) / 100, 2, 5);
            if (BitmapTextPainter.progressPercent >= 100) {
                this.sliderMax = this.sliderValue;
            }
        }
    }

    /**
     * Draws the screen for the current state into screenBuffer and, where needed, advances state
     * and starts a helper thread. Each branch either ends with its own repaint and return or falls
     * to the shared repaint at the bottom. States without a branch return untouched.
     */
    private void enterState() {
        if (this.state == 1) {
            this.state = 10;
            this.backgroundImage = GameMidlet.loadImage("md");
            // The menu art holds five items stacked. The +1 makes neighbouring bands overlap by
            // one pixel, matching the (menuItemHeight - 1) step used in paint.
            this.menuItemHeight = (byte) (this.backgroundImage.getHeight() / 5 + 1);
            this.overlayImage = GameMidlet.loadImage("me");
            // The menu is anchored bottom-right, with margins of 1/22 of the height and 1/17 of
            // the width. Example: a 176×220 screen and a 100×100 image put it at x 66, y 110.
            this.backY = screenHeight - screenHeight / 22 - this.backgroundImage.getHeight();
            this.backX = screenWidth - screenWidth / 17 - this.backgroundImage.getWidth();
            this.graphics = this.screenBuffer.getGraphics();
            this.graphics.setClip(0, 0, screenWidth, screenHeight);
            this.graphics.setColor(0x434C2E);
            this.graphics.fillRect(0, 0, screenWidth, screenHeight);
            this.graphics.translate(-this.graphics.getTranslateX(), -this.graphics.getTranslateY());
            this.graphics.drawImage(GameMidlet.loadImage("mb"), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        } else if (this.state == 13) {
            drawTitleHeader();
            GameMidlet.instance.textPainter.drawText("Уровень " + String.valueOf(this.level + 1), this.screenBuffer, 1, (screenHeight >> 1) - GameMidlet.instance.fontLoader.lineHeight);
            this.state = 14;
            repaint();
            this.busy = true;
            this.gameThread = new Thread(this);
            this.gameThread.start();
            return;
        } else if (this.state == 15 || this.state == 16) {
            this.graphics = this.screenBuffer.getGraphics();
            if (this.leftImage == null) {
                this.leftImage = GameMidlet.loadImage("s" + String.valueOf(this.levelData[this.level * 2][2]));
            } else if (this.levelData[this.level * 2][0] + this.storyPage == 34) {
                this.leftImage = GameMidlet.loadImage("s2");
            }

            if (this.rightImage == null) {
                this.rightImage = GameMidlet.loadImage("s" + String.valueOf(this.levelData[this.level * 2][3]));
            }

            this.sliderValue = 0;
            this.sliderMax = 100;
            drawTextPanel(GameMidlet.loadResourceEntry(this.levelData[this.level * 2][0] + this.storyPage, "d"));
            if (this.state == 15) {
                ++this.state;
            }
            repaint();
            this.busy = true;
            this.gameThread = new Thread(this);
            this.gameThread.start();
            return;
        } else if (this.state == 20 || this.state == 21) {
            int yPos = drawTitleHeader();
            GameMidlet.instance.textPainter.drawText("Уровень " + String.valueOf(this.level + 1), this.screenBuffer, 1, screenHeight / 55);
            byte[] descData = GameMidlet.loadResourceEntry(this.level * 2, "s");
            if (this.state == 20) {
                GameMidlet.instance.textPainter.drawBytesScrolled(descData, this.screenBuffer, 1, yPos, (byte) 0, 2, screenWidth - 2, screenHeight);
                if (!this.wideLayout) {
                    this.state = 21;
                } else {
                    // lineCount from the description draw tells how many lines it took, so the
                    // tile block starts below it.
                    byte extraLines = BitmapTextPainter.lineCount;
                    int imgWidth = this.tileWidths[this.level];
                    this.graphics = this.screenBuffer.getGraphics();
                    this.graphics.translate(-this.graphics.getTranslateX(), -this.graphics.getTranslateY());
                    this.graphics.translate(2, yPos + extraLines * GameMidlet.instance.fontLoader.lineHeight + screenHeight / 55);
                    if (this.levelHasImage[this.level]) {
                        this.graphics.setClip(0, 0, imgWidth, this.cellSize - 1);
                        // Shifting the image left by two frame widths under a one-frame clip shows
                        // frame 2.
                        this.graphics.drawImage(this.tileImages[this.level], -imgWidth * 2, 1, Graphics.TOP | Graphics.LEFT);
                        this.graphics.setClip(0, 0, this.screenBuffer.getWidth(), this.screenBuffer.getHeight());
                    } else {
                        Image panel = GameMidlet.loadImage("h" + String.valueOf(this.level));
                        this.graphics.drawImage(panel, 0, 1, Graphics.TOP | Graphics.LEFT);
                        imgWidth = panel.getWidth();
                    }

                    this.graphics.translate(-this.graphics.getTranslateX(), -this.graphics.getTranslateY());
                    byte[] solutionData = GameMidlet.loadResourceEntry(this.level * 2 + 1, "s");
                    GameMidlet.instance.textPainter.drawBytesScrolled(solutionData, this.screenBuffer, 0, screenHeight / 55 + yPos + extraLines * GameMidlet.instance.fontLoader.lineHeight, (byte) 0, screenWidth / 22 + imgWidth, screenWidth - 1, screenHeight - 1);
                    this.state = 22;
                }
            } else {
                int imgWidth = this.tileWidths[this.level];
                this.graphics = this.screenBuffer.getGraphics();
                this.graphics.translate(-this.graphics.getTranslateX(), -this.graphics.getTranslateY());
                this.graphics.translate(2, yPos);
                if (this.levelHasImage[this.level]) {
                    this.graphics.setClip(0, 0, imgWidth, this.cellSize - 1);
                    this.graphics.drawImage(this.tileImages[this.level], -imgWidth * 2, 1, Graphics.TOP | Graphics.LEFT);
                    this.graphics.setClip(0, 0, this.screenBuffer.getWidth(), this.screenBuffer.getHeight());
                } else {
                    Image panel = GameMidlet.loadImage("h" + String.valueOf(this.level));
                    this.graphics.drawImage(panel, 0, 1, Graphics.TOP | Graphics.LEFT);
                    imgWidth = panel.getWidth();
                }

                this.graphics.translate(-this.graphics.getTranslateX(), -this.graphics.getTranslateY());
                byte[] solutionData = GameMidlet.loadResourceEntry(this.level * 2 + 1, "s");
                GameMidlet.instance.textPainter.drawBytesScrolled(solutionData, this.screenBuffer, 0, screenHeight / 55 + yPos, (byte) 0, screenWidth / 22 + imgWidth, screenWidth - 1, screenHeight - 1);
                this.state = 22;
            }

            repaint();
            this.busy = true;
            this.gameThread = new Thread(this);
            this.gameThread.start();
            return;
        } else if (this.state == 24) {
            this.graphics = this.screenBuffer.getGraphics();
            this.graphics.setColor(0x465838);
            this.graphics.fillRect(0, 0, screenWidth, screenHeight);
            this.backgroundImage = null;
            this.overlayImage = null;
            this.healthImage = GameMidlet.loadImage("h");
            this.starImage = GameMidlet.loadImage("he");
            this.topY = (byte) (this.mediumLayout ? 2 : 0);
            this.leftX = 2;
            this.cellGap = (byte) (this.largeLayout ? 5 : (this.mediumLayout ? 1 : 0));
            // Centres three cells and two gaps. Example: width 176, cellSize 42 and gap 1 give
            // (176 - 126 - 2) / 2 = 24.
            this.boardLeft = (byte) (screenWidth - this.cellSize * 3 - this.cellGap * 2 >> 1);
            // The board sits below the health strip on small and medium screens and is centred
            // vertically on large ones.
            this.boardTop = (byte) (!this.largeLayout ? this.topY * 3 + this.healthImage.getHeight() + 2 : screenHeight - (this.cellSize + this.cellGap) * 3 >> 1);
            this.graphics.setColor(0x637553);
            this.graphics.translate(-this.graphics.getTranslateX(), -this.graphics.getTranslateY());
            this.graphics.translate(this.boardLeft, this.boardTop);

            int col;
            int row;
            // Light top and left edges, then dark bottom and right edges, give each cell a raised
            // border. In these loops row steps x and col steps y.
            for (row = 0; row < 3; ++row) {
                for (col = 0; col < 3; ++col) {
                    this.graphics.drawLine(row * (this.cellSize + this.cellGap), col * (this.cellSize + this.cellGap), row * (this.cellSize + this.cellGap) + this.cellSize, col * (this.cellSize + this.cellGap));
                    this.graphics.drawLine(row * (this.cellSize + this.cellGap), col * (this.cellSize + this.cellGap), row * (this.cellSize + this.cellGap), col * (this.cellSize + this.cellGap) + this.cellSize);
                }
            }

            this.graphics.setColor(0x333F28);

            for (row = 0; row < 3; ++row) {
                for (col = 0; col < 3; ++col) {
                    this.graphics.drawLine(row * (this.cellSize + this.cellGap), col * (this.cellSize + this.cellGap) + this.cellSize, row * (this.cellSize + this.cellGap) + this.cellSize, col * (this.cellSize + this.cellGap) + this.cellSize);
                    this.graphics.drawLine(row * (this.cellSize + this.cellGap) + this.cellSize, col * (this.cellSize + this.cellGap), row * (this.cellSize + this.cellGap) + this.cellSize, col * (this.cellSize + this.cellGap) + this.cellSize);
                }
            }

            this.graphics.setColor(0x333F28);

            for (row = 0; row < 3; ++row) {
                for (col = 0; col < 3; ++col) {
                    this.graphics.fillRect(row * (this.cellSize + this.cellGap) + 1, col * (this.cellSize + this.cellGap) + 1, this.cellSize - 1, this.cellSize - 1);
                    this.graphics.drawImage(this.cellImage, row * (this.cellSize + this.cellGap) + 1, col * (this.cellSize + this.cellGap) + 1, Graphics.TOP | Graphics.LEFT);
                }
            }

            this.graphics.translate(-this.graphics.getTranslateX(), -this.graphics.getTranslateY());
            if (this.mediumLayout) {
                this.graphics.setColor(0x637553);
                this.graphics.drawLine(this.leftX, this.topY, screenWidth - this.leftX * 2, this.topY);
                this.graphics.drawLine(this.leftX, this.topY, this.leftX, this.topY + this.healthImage.getHeight() + 2);
                this.graphics.setColor(0x333F28);
                this.graphics.drawLine(this.leftX, this.topY + this.healthImage.getHeight() + 3, screenWidth - this.leftX * 2, this.topY + this.healthImage.getHeight() + 3);
                this.graphics.drawLine(screenWidth - this.leftX * 2, this.topY, screenWidth - this.leftX * 2, this.topY + this.healthImage.getHeight() + 3);
            }

            // barBackground and barFill each hold five icons 2 px apart plus 1 px margins. The
            // background shows starCount stars and the fill always five health icons, so paint can
            // clip the fill to health / 250.
            this.barBackground = Image.createImage((this.healthImage.getWidth() + 2) * 5 + 2, this.healthImage.getHeight() + (this.mediumLayout ? 2 : 0));
            Graphics barGfx = this.barBackground.getGraphics();
            barGfx.setColor(0x465838);
            barGfx.fillRect(0, 0, this.barBackground.getWidth(), this.barBackground.getHeight());

            for (col = 0; col < this.starCount; ++col) {
                barGfx.drawImage(this.starImage, col * (this.starImage.getWidth() + 2) + 1, 1, Graphics.TOP | Graphics.LEFT);
            }

            this.barFill = Image.createImage((this.healthImage.getWidth() + 2) * 5 + 2, this.healthImage.getHeight() + (this.mediumLayout ? 2 : 0));
            barGfx = this.barFill.getGraphics();
            barGfx.setColor(0x465838);
            barGfx.fillRect(0, 0, this.barFill.getWidth(), this.barFill.getHeight());

            for (col = 0; col < 5; ++col) {
                barGfx.drawImage(this.healthImage, col * (this.healthImage.getWidth() + 2) + 1, 1, Graphics.TOP | Graphics.LEFT);
            }

            // numberSheet holds five stacked frames, and the clip shows the one chosen by level %
            // 5. "e1" covers level indices 0..4 and "e2" 5..9.
            this.graphics.setClip(screenWidth - this.leftX - this.numberSheet.getWidth() - 2, this.topY + (this.mediumLayout ? 2 : 1), this.numberSheet.getWidth(), this.numberSheet.getHeight() / 5);
            this.graphics.drawImage(this.numberSheet, screenWidth - this.leftX - this.numberSheet.getWidth() - 2, this.topY + (this.mediumLayout ? 2 : 1) - this.numberSheet.getHeight() / 5 * (this.level % 5), Graphics.TOP | Graphics.LEFT);
            this.graphics.setClip(0, 0, screenWidth, screenHeight);
            // statusY is halfway between the board's bottom and the screen's bottom, minus 4.
            // Example: height 208 with the board ending at 148 gives 174.
            this.statusY = (screenHeight + this.boardTop + this.cellSize * 3 + this.cellGap * 2 >> 1) - 4;
            // Room for six digits keyHint a 1 px margin on each side.
            this.scoreImage = Image.createImage(this.digitWidth * 6 + 2, this.digitHeight + 2);
            if (this.mediumLayout) {
                this.graphics.setColor(0x637553);
                this.graphics.drawLine(screenWidth - this.scoreImage.getWidth() - this.boardLeft - 1, this.statusY + this.scoreImage.getHeight() + 1, screenWidth - this.boardLeft, this.statusY + this.scoreImage.getHeight() + 1);
                this.graphics.drawLine(screenWidth - this.boardLeft, this.statusY, screenWidth - this.boardLeft, this.statusY + this.scoreImage.getHeight() + 1);
                this.graphics.setColor(0x333F28);
                this.graphics.drawLine(screenWidth - this.scoreImage.getWidth() - this.boardLeft - 1, this.statusY, screenWidth - this.boardLeft, this.statusY);
                this.graphics.drawLine(screenWidth - this.scoreImage.getWidth() - this.boardLeft - 1, this.statusY, screenWidth - this.scoreImage.getWidth() - this.boardLeft - 1, this.statusY + this.scoreImage.getHeight() + 1);
            }

            // counterImage was nulled in startGame. It is recreated here blank at one frame's
            // size, and drawCounter fills it.
            this.counterImage = Image.createImage(this.counterWidth, this.counterHeight);
            this.counterY = this.mediumLayout ? this.statusY - (this.counterHeight - this.digitHeight >> 1) : screenHeight - this.counterHeight - 1;
            this.counterX = (byte) (screenWidth - this.scoreImage.getWidth() - this.boardLeft - 6 - this.counterWidth);
            if (this.mediumLayout) {
                this.graphics.setColor(0x637553);
                this.graphics.drawRect(this.counterX, this.counterY, this.counterWidth + 2, this.counterHeight + 2);
            }

            // The progress bar fills the room between the board's left edge and the counter, less
            // 4 px.
            this.barWidth = (byte) (this.counterX - this.boardLeft - 4);
            if (this.mediumLayout) {
                this.graphics.setColor(0xCEDB8F);
                this.graphics.fillRect(this.boardLeft, this.statusY, this.barWidth + 1, 10);
                this.graphics.setColor(0x637553);
                this.graphics.drawLine(this.boardLeft, this.statusY + 9, this.boardLeft + this.barWidth + 1, this.statusY + 9);
                this.graphics.drawLine(this.boardLeft + this.barWidth + 1, this.statusY, this.boardLeft + this.barWidth + 1, this.statusY + 9);
                this.graphics.setColor(0x333F28);
                this.graphics.drawLine(this.boardLeft, this.statusY, this.boardLeft + this.barWidth + 1, this.statusY);
                this.graphics.drawLine(this.boardLeft, this.statusY, this.boardLeft, this.statusY + 9);
            } else {
                this.graphics.setColor(0xCEDB8F);
                this.graphics.fillRect(this.boardLeft + 2, this.statusY + 2, this.barWidth - 2, 6);
            }

            drawScore();
            drawCounter();
        } else if (this.state == 30 || this.state == 35) {
            // Outro or closing page, handled like the intro branch but reading levelData[level * 2
            // - 1] or closingData; ++state moves 30 to 31 and 35 to 36.
            this.graphics = this.screenBuffer.getGraphics();
            if (this.state == 30) {
                if (this.leftImage == null) {
                    this.leftImage = GameMidlet.loadImage("s" + String.valueOf(this.levelData[this.level * 2 - 1][2]));
                }

                if (this.rightImage == null) {
                    this.rightImage = GameMidlet.loadImage("s" + String.valueOf(this.levelData[this.level * 2 - 1][3]));
                }
            } else if (this.state == 35) {
                if (this.leftImage == null) {
                    this.leftImage = GameMidlet.loadImage("s" + String.valueOf(this.closingData[2]));
                }

                if (this.rightImage == null) {
                    this.rightImage = GameMidlet.loadImage("s" + String.valueOf(this.closingData[3]));
                }
            }

            this.sliderValue = 0;
            this.sliderMax = 100;
            drawTextPanel(GameMidlet.loadResourceEntry((this.state == 30 ? this.levelData[this.level * 2 - 1] : this.closingData)[0] + this.storyPage, "d"));
            ++this.state;
            repaint();
            this.busy = true;
            this.gameThread = new Thread(this);
            this.gameThread.start();
            return;
        } else if (this.state == 70) {
            // Hall of fame: 10 rows on medium screens, 8 otherwise, each lineHeight + 2 lower. A
            // row is skipped once yPos - lineHeight - 2 reaches the footer. Each row shows the
            // two-byte value in column 0 of the slot, the name bytes right after that number, and
            // the two-byte score.
            int yPos = drawTitleHeader();
            this.graphics = this.screenBuffer.getGraphics();
            Image keyHint = GameMidlet.loadImage("b");
            this.graphics.drawImage(keyHint, screenWidth - keyHint.getWidth() - 2, screenHeight - keyHint.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
            this.footerHeight = (byte) (keyHint.getHeight() + 2);
            GameMidlet.instance.textPainter.drawText("ЗАЛ СЛАВЫ", this.screenBuffer, 1, 4);
            for (int i = 0; i < (this.mediumLayout ? 10 : 8); ++i) {
                if (screenHeight - this.footerHeight > yPos - GameMidlet.instance.fontLoader.lineHeight - 2) {
                    // Each two-byte value is normalizeByte(high) * 256 + normalizeByte(low), the
                    // same layout insertHighScore writes for scores.
                    int v = GameMidlet.normalizeByte(GameMidlet.slotData[i][0][0]) * 256 + GameMidlet.normalizeByte(GameMidlet.slotData[i][0][1]);
                    GameMidlet.instance.textPainter.drawText(" " + String.valueOf(v), this.screenBuffer, 0, yPos);
                    int startX = BitmapTextPainter.lastLineWidth + 5;
                    if (GameMidlet.slotData[i][1] != null) {
                        GameMidlet.instance.textPainter.drawBytesScrolled(GameMidlet.slotData[i][1], this.screenBuffer, 0, yPos, (byte) 0, startX, screenWidth >> 1, screenHeight - this.footerHeight);
                    }

                    v = GameMidlet.normalizeByte(GameMidlet.slotData[i][2][0]) * 256 + GameMidlet.normalizeByte(GameMidlet.slotData[i][2][1]);
                    GameMidlet.instance.textPainter.drawText(String.valueOf(v), this.screenBuffer, 2, yPos);
                }
                yPos += GameMidlet.instance.fontLoader.lineHeight + 2;
            }
        } else if (this.state == 90) {
            // Loads help text entry 0 of "h", resets scrolling and starts the help thread, which
            // runs while state stays 90.
            this.helpText = GameMidlet.loadResourceEntry(0, "h");
            this.scrollDir = 0;
            this.scrollOffset = 0;
            this.scrollEnabled = true;
            showHelpScreen(this.scrollOffset);
            this.gameThread = new Thread(this);
            this.gameThread.start();
            return;
        } else if (this.state == 100 || this.state == 101 || this.state == 104) {
            if (this.state == 100) {
                this.backgroundImage = GameMidlet.loadImage("msd");
                this.overlayImage = GameMidlet.loadImage("mse");
            } else if (this.state == 101) {
                this.backgroundImage = GameMidlet.loadImage("mad");
                this.overlayImage = GameMidlet.loadImage("mae");
            } else if (this.state == 104) {
                this.backgroundImage = GameMidlet.loadImage("mcd");
                this.overlayImage = GameMidlet.loadImage("mce");
            }

            this.graphics = this.screenBuffer.getGraphics();
            this.graphics.setClip(0, 0, screenWidth, screenHeight);
            this.graphics.setColor(0x434C2E);
            this.graphics.fillRect(0, 0, screenWidth, screenHeight);
            this.graphics.translate(-this.graphics.getTranslateX(), -this.graphics.getTranslateY());
            this.graphics.drawImage(GameMidlet.loadImage("mb"), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        } else if (this.state == 107) {
            // Name entry: label, current name, then a glyph grid. Row 0 holds codes 15..24, rows 1
            // and 2 codes 32..51, and row 3 codes 52..57 with glyph 27 at column 6. editName maps
            // the cursor back to the same codes.
            int yPos = drawTitleHeader();
            this.selectedCol = 0;
            this.selectedRow = 0;
            GameMidlet.instance.textPainter.drawTextWrapped("Имя:", this.screenBuffer, 2, yPos, (byte) 0, 0, (screenWidth >> 1) - 4);
            this.nameY = (byte) (yPos + GameMidlet.instance.fontLoader.lineHeight + screenHeight * 2 / 55);
            drawNameInput();
            // Ten columns across the width. Example: width 176 gives gridCell 17 and gridX (176 -
            // 170) / 2 + 8 = 11, the centre of column 0.
            this.gridCell = (byte) (screenWidth / 10);
            this.gridX = (byte) ((screenWidth - this.gridCell * 10 >> 1) + (this.gridCell >> 1));
            byte[] glyph = new byte[1];

            int i;
            for (i = 15; i < 25; ++i) {
                glyph[0] = (byte) i;
                GameMidlet.instance.textPainter.drawBytes(glyph, this.screenBuffer, 3, this.nameY, (byte) 0, this.gridCell * (i - 15) + this.gridX);
            }

            int rowOffset = GameMidlet.instance.fontLoader.lineHeight + 2;
            int row = 0;

            for (i = 32; i < 58; ++i) {
                glyph[0] = (byte) i;
                GameMidlet.instance.textPainter.drawBytes(glyph, this.screenBuffer, 3, this.nameY + rowOffset + (GameMidlet.instance.fontLoader.lineHeight + 2) * row, (byte) 0, this.gridCell * (i - 32 - row * 10) + this.gridX);
                // row advances after codes 41 and 51, so each grid row holds ten codes. After the
                // loop row is 2, and 26 - 20 puts glyph 27 at column 6.
                if ((i - 31) % 10 == 0) {
                    ++row;
                }
            }

            glyph[0] = 27;
            GameMidlet.instance.textPainter.drawBytes(glyph, this.screenBuffer, 3, this.nameY + rowOffset + (GameMidlet.instance.fontLoader.lineHeight + 2) * row, (byte) 0, this.gridCell * (26 - row * 10) + this.gridX);
            Image keyHint = GameMidlet.loadImage("b");
            this.graphics = this.screenBuffer.getGraphics();
            this.graphics.drawImage(keyHint, 2, screenHeight - keyHint.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
        } else {
            return;
        }
        repaint();
    }

    /**
     * Clears the right half of the name line and redraws the current name there, leaving the glyph
     * grid below untouched.
     */
    private void drawNameInput() {
        this.graphics = this.screenBuffer.getGraphics();
        this.graphics.setColor(0x465838);
        this.graphics.fillRect(screenWidth >> 1, this.nameY - GameMidlet.instance.fontLoader.lineHeight - screenHeight * 2 / 55, screenWidth >> 1, GameMidlet.instance.fontLoader.lineHeight + screenHeight * 2 / 55 - 1);
        if (GameMidlet.nameLength > 0) {
            GameMidlet.instance.textPainter.drawBytes(GameMidlet.playerName, this.screenBuffer, 0, this.nameY - GameMidlet.instance.fontLoader.lineHeight - screenHeight * 2 / 55, (byte) 0, screenWidth >> 1);
        }
    }

    /**
     * Adds at most one cell per call. The free-cell search starts at a random index and walks
     * forward with wrap-around. Level 0 spawns only type 1, level index L types 1..L + 1, and
     * level index 9 types 1..9, because type 10 belongs to cell 1. Returns true when a cell was
     * added so the board is redrawn.
     */
    private boolean spawnRandomCell() {
        boolean spawned = false;
        // The cap is spawnTable[GameMidlet.difficulty][level][levelQuarter], and a spawn is tried with a 1 in
        // 25 chance per logic step. While activeCount matches the number of filled cells, a cap of
        // at most 7 leaves at least two free cells, so the probe below ends.
        if (this.spawnTable[GameMidlet.difficulty][this.level][this.levelQuarter] > this.activeCount && randomInt (25) == 0) {
            byte index = (byte) randomInt(9);
            while (this.cellState[index][0] != 0) {
                index = (byte) (index < 8 ? index + 1 : 0);
            }

            byte type = (byte) (this.level == 0 ? 0 : (this.level == 9 ? randomInt(this.level) : randomInt(this.level + 1)));
            type = (byte) (type + 1);
            // clearCell zeroes the age, flags and link, so the new cell starts its animation from
            // age 0.
            clearCell(index);
            this.cellState[index][0] = type;
            this.cellState[index][4] = this.hitsToClear[this.cellState[index][0] - 1];
            // A type-4 cell links to another random cell, never itself. drawBoard shows slice
            // column 5 of linkSheet for it, and linkSheet is loaded from level 3, the first level
            // where type 4 can spawn.
            if (this.cellState[index][0] == 4) {
                do this.cellState[index][5] = (short) randomInt(9); while (index == this.cellState[index][5]);
            }

            spawned = true;
            ++this.activeCount;
        }

        return spawned;
    }

    /**
     * Linear check over the 14 marks. A true result makes run() redraw the board, since frames
     * change only at these ages.
     */
    private boolean isThreshold(short age) {
        boolean found = false;
        for (int i = 0; i < this.thresholds.length; i++) {
            if (age == this.thresholds[i]) {
                found = true;
            }
        }
        return found;
    }

    /**
     * Repaints all nine cells into screenBuffer at the board origin. Empty cells are dark, filled
     * ones light, and a flashing cell is orange. A bonus shows its centred symbol; other cells
     * show one tile frame picked from age, clipped to one frame width and centred. Does nothing
     * once levelEnded is set.
     */
    private void drawBoard() {
        if (!this.levelEnded) {
            this.graphics.translate(-this.graphics.getTranslateX(), -this.graphics.getTranslateY());
            this.graphics.translate(this.boardLeft, this.boardTop);

            int index;
            int offset;
            for (offset = 0; offset < 9; ++offset) {
                if (this.cellState[offset][0] == 0) {
                    this.graphics.setColor(this.cellState[offset][1] == 0 ? 0x333F28 : 0xFF8625);
                    this.graphics.fillRect(offset % 3 * (this.cellSize + this.cellGap) + 1, offset / 3 * (this.cellSize + this.cellGap) + 1, this.cellSize - 1, this.cellSize - 1);
                    this.graphics.drawImage(this.cellImage, offset % 3 * (this.cellSize + this.cellGap) + 1, offset / 3 * (this.cellSize + this.cellGap) + 1, Graphics.TOP | Graphics.LEFT);
                } else {
                    this.graphics.setColor(this.cellState[offset][1] == 0 ? 0x7C8F6A : 0xFF8625);
                    this.graphics.fillRect(offset % 3 * (this.cellSize + this.cellGap) + 1, offset / 3 * (this.cellSize + this.cellGap) + 1, this.cellSize - 1, this.cellSize - 1);
                    index = -1;
                    if (this.cellState[offset][6] > 0) {
                        this.graphics.drawImage(this.symbolImages[this.cellState[offset][0] - 1], offset % 3 * (this.cellSize + this.cellGap) + 1 + (this.cellSize - 1 - this.symbolImages[this.cellState[offset][0] - 1].getWidth() >> 1), offset / 3 * (this.cellSize + this.cellGap) + 1 + (this.cellSize - 1 - this.symbolImages[this.cellState[offset][0] - 1].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                    } else {
                        int imgWidth = this.tileWidths[this.cellState[offset][0] - 1];
                        // Frame from age: 3..4 frame 0, 5..6 frame 1, 7..122 frame 2, 123..124
                        // frame 1, 125..126 frame 0, and no tile for 0..2 or from 127 on. Types 5,
                        // 7, 9 and 10 show frame 3 at ages 22..46 and 72..96 instead. Example: a
                        // type-7 cell shows frame 3 at age 30 and frame 2 at age 50.
                        index = this.cellState[offset][0] != 5 && this.cellState[offset][0] != 7 && this.cellState[offset][0] != 9 && this.cellState[offset][0] != 10 || (this.cellState[offset][2] < this.thresholds[5] || this.cellState[offset][2] >= this.thresholds[6]) && (this.cellState[offset][2] < this.thresholds[7] || this.cellState[offset][2] >= this.thresholds[8]) ? (this.cellState[offset][2] >= this.thresholds[4] && this.cellState[offset][2] < this.thresholds[9] ? 2 : (this.cellState[offset][2] >= this.thresholds[3] && this.cellState[offset][2] < this.thresholds[10] ? 1 : (this.cellState[offset][2] >= this.thresholds[2] && this.cellState[offset][2] < this.thresholds[11] ? 0 : index))) : 3;
                        if (index > -1) {
                            this.graphics.setClip(offset % 3 * (this.cellSize + this.cellGap) + 1 + (this.cellSize - 1 - imgWidth >> 1), offset / 3 * (this.cellSize + this.cellGap) + 1, imgWidth, this.cellSize - 1);
                            this.graphics.drawImage(this.tileImages[this.cellState[offset][0] - 1], offset % 3 * (this.cellSize + this.cellGap) + 1 + (this.cellSize - 1 - imgWidth >> 1) - imgWidth * index, offset / 3 * (this.cellSize + this.cellGap) + 1, Graphics.TOP | Graphics.LEFT);
                            this.graphics.setClip(0, 0, this.screenBuffer.getWidth(), this.screenBuffer.getHeight());
                            if (this.cellState[offset][0] == 4 && index == 2) {
                                this.graphics.setClip(offset % 3 * (this.cellSize + this.cellGap) + 1 + (this.cellSize - this.linkWidth >> 1), offset / 3 * (this.cellSize + this.cellGap) + 3, this.linkWidth, this.linkSheet.getHeight());
                                this.graphics.drawImage(this.linkSheet, offset % 3 * (this.cellSize + this.cellGap) + 1 - this.cellState[offset][5] * this.linkWidth + (this.cellSize - this.linkWidth >> 1), offset / 3 * (this.cellSize + this.cellGap) + 3, Graphics.TOP | Graphics.LEFT);
                                this.graphics.setClip(0, 0, this.screenBuffer.getWidth(), this.screenBuffer.getHeight());
                            }
                        }
                    }
                }
            }

            // On level index 9 a strip at the top of cell 1 shows hits left out of 50. With
            // cellSize 42, 25 hits left fill 39 * 25 / 50 = 19 px.
            if (this.level == 9 && this.cellState[1][2] >= this.thresholds[4]) {
                this.graphics.setColor(0x475838);
                this.graphics.fillRect(this.cellSize + this.cellGap + 2, 1, this.cellSize - 3, 2);
                this.graphics.setColor(0xFF8625);
                this.graphics.fillRect(this.cellSize + this.cellGap + 2, 1, (this.cellSize - 3) * this.cellState[1][4] / this.hitsToClear[9], 2);
            }

            this.graphics.translate(-this.graphics.getTranslateX(), -this.graphics.getTranslateY());
        }
    }

    /**
     * Loads tile images for every type that can appear on this level (t0..t<level>), the link
     * sheet from level index 3 on, and the level-number sheet. It also resets progress,
     * levelQuarter and levelEnded and sets the bonus roll range. It must run before state 24 and
     * drawBoard, which read tileImages and numberSheet.
     */
    private void loadLevelAssets() {
        this.tileImages = new Image[this.level + 1];
        this.tileWidths = new byte[this.level + 1];

        for (int i = 0; i < this.level + 1; i++) {
            this.tileImages[i] = GameMidlet.loadImage("t" + String.valueOf(i));
            this.tileWidths[i] = (byte) (this.tileImages[i].getWidth() / this.tileSlices[i]);
        }

        if (this.level > 2 && this.linkSheet == null) {
            this.linkSheet = GameMidlet.loadImage("w");
            this.linkWidth = (byte) (this.linkSheet.getWidth() / 9);
        }

        this.numberSheet = GameMidlet.loadImage("e" + (this.level < 5 ? "1" : "2"));
        this.progress = 0;
        this.levelQuarter = 0;
        this.bonusWeightTotal = this.bonusWeights[this.level][this.bonusWeights[this.level].length - 1][1];
        this.levelEnded = false;
    }

    /**
     * Counts each cell's flash down by one, keeping flashing true while any cell is still lit, so
     * run() redraws until the last flash fades.
     */
    private void decayFlashes() {
        this.flashing = false;

        for (int i = 0; i < 9; ++i) {
            if (this.cellState[i][1] > 0) {
                --this.cellState[i][1];
            }

            if (this.cellState[i][1] > 0) {
                this.flashing = true;
            }
        }

    }

    /**
     * Applies one press on selectedCell. Pressing an empty cell costs 5, 7 or 10 health for
     * GameMidlet.difficulty 0, 1 or 2.
     */
    private void activateCell() {
        if (this.cellState[this.selectedCell][0] == 0) {
            if (GameMidlet.difficulty == 0) {
                this.damage(5);
            } else if (GameMidlet.difficulty == 1) {
                this.damage(7);
            } else if (GameMidlet.difficulty == 2) {
                this.damage(10);
            }
        }

        // Bonus effects: types 1 and 2 add 10 and 50 points, and 3 and 4 heal 25 and 50. Type 5
        // sets doubleHits. Type 6 raises maxHealth to 250, adds a fifth star and heals 50. Type
        // 7 starts 20 boosted presses.
        if (this.cellState[this.selectedCell][0] > 0) {
            if (this.cellState[this.selectedCell][6] > 0) {
                // Pressing a bonus sets its age to 175, so it is removed two logic steps after the
                // press, and then applies its effect.
                this.cellState[this.selectedCell][2] = (short) (this.thresholds[12] - 1);
                if (this.cellState[this.selectedCell][0] == 1) {
                    score += 10;
                    this.drawScore();
                } else if (this.cellState[this.selectedCell][0] == 2) {
                    score += 50;
                    this.drawScore();
                } else if (this.cellState[this.selectedCell][0] == 3) {
                    damage(-25);
                } else if (this.cellState[this.selectedCell][0] == 4) {
                    damage(-50);
                } else if (this.cellState[this.selectedCell][0] == 5) {
                    this.doubleHits = true;
                    this.drawCounter();
                } else if (this.cellState[this.selectedCell][0] == 6) {
                    this.maxHealth = 250;
                    this.starCount = 5;
                    Graphics barGfx = this.barBackground.getGraphics();

                    for (int i = 0; i < this.starCount; ++i) {
                        barGfx.drawImage(this.starImage, i * (this.starImage.getWidth() + 2) + 1, 1, Graphics.TOP | Graphics.LEFT);
                    }

                    this.damage(-50);
                } else if (this.cellState[this.selectedCell][0] == 7) {
                    this.boostedPresses = 20;
                    this.drawCounter();
                }
            } else if (this.cellState[this.selectedCell][0] != 5 && this.cellState[this.selectedCell][0] != 7 && this.cellState[this.selectedCell][0] != 9 && this.cellState[this.selectedCell][0] != 10 || (this.cellState[this.selectedCell][2] < this.thresholds[5] || this.cellState[this.selectedCell][2] >= this.thresholds[6]) && (this.cellState[this.selectedCell][2] < this.thresholds[7] || this.cellState[this.selectedCell][2] >= this.thresholds[8])) {
                if (this.cellState[this.selectedCell][3] == 1) {
                    if (GameMidlet.difficulty == 0) {
                        this.damage(5);
                    } else if (GameMidlet.difficulty == 1) {
                        this.damage(7);
                    } else if (GameMidlet.difficulty == 2) {
                        this.damage(10);
                    }
                } else {
                    // Each press removes 4 hits while boostedPresses counts, 2 while doubleHits,
                    // otherwise 1. The counter icon is redrawn when the 20 boosted presses run
                    // out. Types 3 and 8 cost 20 and 50 health on every press.
                    if (this.boostedPresses > 0) {
                        --this.boostedPresses;
                        this.cellState[this.selectedCell][4] = (short) (this.cellState[this.selectedCell][4] - 4);
                        if (this.boostedPresses == 0) {
                            this.drawCounter();
                        }
                    } else {
                        this.cellState[this.selectedCell][4] = (short) (this.cellState[this.selectedCell][4] - (this.doubleHits ? 2 : 1));
                    }

                    if (this.cellState[this.selectedCell][0] == 3) {
                        this.damage(20);
                    }

                    if (this.cellState[this.selectedCell][0] == 8) {
                        this.damage(50);
                    }

                    // Once hits reach 0, the age jumps to the end of its current frame span so the
                    // cell fades out at once: ages 3..4 go to 126, 5..6 to 124 and 7..122 to 122.
                    // Example: a cell used up at age 40 goes on to frames 1 and 0 and is gone at
                    // 127. Ages 0..2 keep their age.
                    if (this.cellState[this.selectedCell][4] <= 0) {
                        if (this.cellState[this.selectedCell][2] >= this.thresholds[2] && this.cellState[this.selectedCell][2] < this.thresholds[3]) {
                            this.cellState[this.selectedCell][2] = (short) (this.thresholds[11] - 1);
                        } else if (this.cellState[this.selectedCell][2] >= this.thresholds[3] && this.cellState[this.selectedCell][2] < this.thresholds[4]) {
                            this.cellState[this.selectedCell][2] = (short) (this.thresholds[10] - 1);
                        } else if (this.cellState[this.selectedCell][2] >= this.thresholds[4] && this.cellState[this.selectedCell][2] < this.thresholds[9]) {
                            this.cellState[this.selectedCell][2] = (short) (this.thresholds[9] - 1);
                        }

                        score += this.pointCosts[this.cellState[this.selectedCell][0] - 1][0];
                        this.drawScore();
                        this.cellState[this.selectedCell][3] = 1;
                    }
                }
            } else if (this.cellState[this.selectedCell][0] == 7) {
                this.damage(20);
            } else if (this.cellState[this.selectedCell][0] == 9) {
                this.damage(30);
            } else if (this.cellState[this.selectedCell][0] == 10) {
                this.damage(50);
            }

            this.repaintPending = true;
        }
    }

    /**
     * Subtracts amount from health; a negative amount heals but never above maxHealth. Below 0 it
     * calls triggerDefeat. Example: health 190 and maxHealth 200 with damage(-25) give 200.
     */
    private void damage(int amount) {
        this.health -= amount;
        if (this.health > this.maxHealth) {
            this.health = this.maxHealth;
        }

        if (this.health < 0) {
            triggerDefeat();
        }

        this.repaintPending = true;
    }

    /**
     * Stops the play loop and sends it to the closing sequence (state 35), which run() sets up
     * after the loop exits.
     */
    private void triggerDefeat() {
        this.levelEnded = true;
        this.state = 35;
    }

    /**
     * Empties all nine cells and zeroes activeCount to match.
     */
    private void resetBoard() {
        for (int row = 0; row < 9; ++row) {
            for (int col = 0; col < 7; ++col) {
                this.cellState[row][col] = 0;
            }
        }

        this.activeCount = 0;
    }

    private void clearCell(int index) {
        for (int col = 0; col < 7; ++col) {
            this.cellState[index][col] = 0;
        }

    }

    /**
     * Returns the highest-index type-4 cell linked to target, or -1. keyPressed sends a press on
     * target to that cell instead.
     */
    private int findLinkedCell(int target) {
        int found = -1;

        for (int i = 0; i < 9; ++i) {
            if (this.cellState[i][0] == 4 && this.cellState[i][5] == target) {
                found = i;
            }
        }

        return found;
    }

    /**
     * level is incremented before the outro, so the outro reads levelData[level * 2 - 1], the row
     * of the level just finished. bonusWeightTotal is set again by loadLevelAssets.
     */
    private void nextLevel() {
        ++this.level;
        this.state = 30;
        this.levelEnded = true;
        this.bonusWeightTotal = 0;
    }

    /**
     * Resets score, health and bonuses and loads the images shared by all levels. cellSize is the
     * cell image height keyHint 2.
     */
    private void startGame() {
        this.state = 13;
        this.levelEnded = false;
        this.health = 200;
        this.maxHealth = 200;
        this.starCount = 4;
        this.score = 0;
        this.level = 0;
        this.storyPage = 0;
        this.doubleHits = false;
        this.boostedPresses = 0;
        this.bonusTriggered = false;
        this.timerRunning = true;
        this.resetBoard();
        this.cellImage = GameMidlet.loadImage("t");
        this.cellSize = (byte) (this.cellImage.getHeight() + 2);
        this.digitSheet = GameMidlet.loadImage("p");
        this.digitHeight = (byte) this.digitSheet.getHeight();
        this.digitWidth = (byte) (this.digitSheet.getWidth() / 10);
        this.symbolImages = new Image[7];

        for (int i = 0; i < this.symbolImages.length; ++i) {
            this.symbolImages[i] = GameMidlet.loadImage("b" + String.valueOf(i));
        }

        // The "as" sheet is loaded here only to measure one of its three frames; state 24
        // recreates counterImage at that size.
        this.counterImage = GameMidlet.loadImage("as");
        this.counterHeight = (byte) (this.counterImage.getHeight() / 3);
        this.counterWidth = (byte) this.counterImage.getWidth();
        this.counterImage = null;
        // Music is only loaded when GameMidlet.soundSetting is 0. If loadMidi fails the player is dropped, and
        // every use checks for null. The last game's player is released first.
        if (this.soundPlayer != null) {
            this.soundPlayer.release();
        }
        if (GameMidlet.soundSetting == 0) {
            this.soundPlayer = new MidiPlayer();
            this.soundLoaded = this.soundPlayer.loadMidi("/so");
            if (!this.soundLoaded) {
                this.soundPlayer = null;
            }
        }

        this.loadLevelAssets();
        this.enterState();
    }

    /**
     * Redraws the score right-aligned in the six-digit scoreImage. pos starts at 5 and moves left
     * once per division by 10. Each digit d is shown by clipping one cell and shifting digitSheet
     * left by d * digitWidth. Example: 305 draws 5, 0 and 3 at positions 5, 4 and 3. Zero is
     * handled apart because the loop would draw nothing.
     */
    private void drawScore() {
        Graphics numGfx = this.scoreImage.getGraphics();
        numGfx.setColor(0x465838);
        numGfx.fillRect(0, 0, this.scoreImage.getWidth(), this.scoreImage.getHeight());
        int pos = 5;
        int value = this.score;
        if (value == 0) {
            numGfx.setClip(5 * this.digitWidth + 1, 1, this.digitWidth, this.digitHeight);
            numGfx.drawImage(this.digitSheet, 5 * this.digitWidth + 1, 1, Graphics.TOP | Graphics.LEFT);
        } else {
            for (int remainder = value; remainder > 0; --pos) {
                numGfx.setClip(pos * this.digitWidth + 1, 1, this.digitWidth, this.digitHeight);
                numGfx.drawImage(this.digitSheet, pos * this.digitWidth + 1 - remainder % 10 * this.digitWidth, 1, Graphics.TOP | Graphics.LEFT);
                remainder = (remainder - remainder % 10) / 10;
            }
        }

    }

    private void drawCounter() {
        Graphics gfx = this.counterImage.getGraphics();
        gfx.setColor(0x465838);
        gfx.fillRect(0, 0, this.counterImage.getWidth(), this.counterImage.getHeight());
        // "as" holds three stacked frames: 0 normal, 1 doubleHits, 2 boostedPresses. boostedPresses wins
        // when both apply.
        if (this.boostedPresses > 0) {
            gfx.drawImage(GameMidlet.loadImage("as"), 0, -this.counterHeight * 2, Graphics.TOP | Graphics.LEFT);
        } else if (this.doubleHits) {
            gfx.drawImage(GameMidlet.loadImage("as"), 0, -this.counterHeight, Graphics.TOP | Graphics.LEFT);
        } else {
            gfx.drawImage(GameMidlet.loadImage("as"), 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        this.repaintPending = true;
    }

    /**
     * Redraws the whole help page at scrollOffset: header, key hint, separator, text and
     * scrollbar. headerHeight ends 8 px below the separator. scrollEnabled takes the return of
     * drawBytesScrolled, which stops forward scrolling.
     */
    private void showHelpScreen(byte scrollOffset) {
        this.graphics = this.screenBuffer.getGraphics();
        this.graphics.setColor(0x465838);
        this.graphics.fillRect(0, 0, screenWidth, screenHeight);
        Image corner = GameMidlet.loadImage("d");
        this.graphics.drawImage(corner, screenWidth - corner.getWidth(), screenHeight - corner.getHeight(), Graphics.TOP | Graphics.LEFT);
        Image keyHint = GameMidlet.loadImage("b");
        this.graphics.drawImage(keyHint, screenWidth - keyHint.getWidth() - 2, screenHeight - keyHint.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
        this.footerHeight = (byte) (keyHint.getHeight() + 2);
        this.headerHeight = (byte) (GameMidlet.instance.fontLoader.lineHeight + 8);
        this.graphics.setColor(0x333B2A);
        this.graphics.drawLine(0, this.headerHeight, screenWidth, this.headerHeight);
        this.graphics.setColor(0x040202);
        this.graphics.fillRect(0, this.headerHeight + 1, screenWidth, 2);
        this.graphics.setColor(0x5A6A32);
        this.graphics.drawLine(0, this.headerHeight + 3, screenWidth, this.headerHeight + 3);
        this.headerHeight = (byte) (this.headerHeight + 8);
        GameMidlet.instance.textPainter.drawText("Помощь", this.screenBuffer, 1, 4);
        this.scrollEnabled = GameMidlet.instance.textPainter.drawBytesScrolled(this.helpText, this.screenBuffer, 0, this.headerHeight, scrollOffset, 2, screenWidth - 8, screenHeight - this.footerHeight);
        this.graphics = this.screenBuffer.getGraphics();
        this.graphics.setColor(0);
        this.graphics.fillRect(screenWidth - 6, this.headerHeight + 1, 5, screenHeight - this.headerHeight - this.footerHeight - 2);
        this.graphics.setColor(0xFF8625);
        this.graphics.drawRect(screenWidth - 6, this.headerHeight + 1, 5, screenHeight - this.headerHeight - this.footerHeight - 2);
        // The thumb's offset and length scale the track height by visibleStart and by
        // remainingChars, each over totalChars, from the last text draw.
        this.graphics.fillRect(screenWidth - 4, this.headerHeight + 3 + (screenHeight - this.headerHeight - this.footerHeight - 4) * BitmapTextPainter.visibleStart / BitmapTextPainter.totalChars, 2, (screenHeight - this.headerHeight - this.footerHeight - 4) * BitmapTextPainter.remainingChars / BitmapTextPainter.totalChars - 1);
        repaint();
    }

    /**
     * Name entry edit. Row 3 column 6 deletes the last byte; any other cell appends a glyph, up to
     * 10 bytes. Row 0 gives codes 15..24, and rows 1..3 give col + 32 + (row - 1) * 10, e.g. row 2
     * column 4 gives 46. GameMidlet.nameLength holds the length.
     */
    private static byte[] editName(byte col, byte row) {
        byte[] result = null;
        if (row == 3 && col == 6) {
            if (GameMidlet.nameLength > 0) {
                if (GameMidlet.nameLength > 1) {
                    result = new byte[GameMidlet.nameLength - 1];
                    System.arraycopy(GameMidlet.playerName, 0, result, 0, result.length);
                }

                // Deleting the only byte yields null. Deleting from an empty name also returns
                // null and leaves nameLength at 0.
                --GameMidlet.nameLength;
            }
        } else if (GameMidlet.nameLength < 10) {
            result = new byte[GameMidlet.nameLength + 1];
            if (GameMidlet.nameLength > 0) {
                System.arraycopy(GameMidlet.playerName, 0, result, 0, GameMidlet.nameLength);
            }

            result[GameMidlet.nameLength] = (row == 0 ? (byte) (col + 15) : (byte) (col + 32 + (row - 1) * 10));
            ++GameMidlet.nameLength;
        } else {
            // A name already 10 bytes long is returned unchanged.
            result = GameMidlet.playerName;
        }

        return result;
    }

    /**
     * Returns 0..bound - 1 by taking the remainder and dropping its sign; bound 0 throws
     * ArithmeticException.
     */
    private int randomInt(int bound) {
        return Math.abs(this.rng.nextInt() % bound);
    }

    /**
     * Finds the first slot whose stored score is lower than newScore, so equal scores keep their
     * place. Slots from there to 8 move one down and slot 9's entry is dropped. The new entry gets
     * the current name (or null), the score as two bytes and column 3 set to {1}. The table is
     * saved only when a score is inserted. Example: 1300 is stored as {5, 20}.
     */
    private static boolean insertHighScore(int newScore) {
        boolean inserted = false;

        for (int slot = 0; !inserted && slot < 10; ++slot) {
            if (GameMidlet.normalizeByte(GameMidlet.slotData[slot][2][0]) * 256 + GameMidlet.normalizeByte(GameMidlet.slotData[slot][2][1]) < newScore) {
                inserted = true;

                int i;
                // Copies from the bottom up so no entry is overwritten before it has moved, giving
                // each moved entry fresh arrays.
                for (i = 8; i >= slot; --i) {
                    if (GameMidlet.slotData[i][1] != null) {
                        GameMidlet.slotData[i + 1][1] = new byte[GameMidlet.slotData[i][1].length];
                        System.arraycopy(GameMidlet.slotData[i][1], 0, GameMidlet.slotData[i + 1][1], 0, GameMidlet.slotData[i + 1][1].length);
                    } else {
                        GameMidlet.slotData[i + 1][1] = null;
                    }

                    GameMidlet.slotData[i + 1][2] = new byte[GameMidlet.slotData[i][2].length];
                    GameMidlet.slotData[i + 1][3] = new byte[GameMidlet.slotData[i][3].length];
                    System.arraycopy(GameMidlet.slotData[i][2], 0, GameMidlet.slotData[i + 1][2], 0, GameMidlet.slotData[i + 1][2].length);
                    System.arraycopy(GameMidlet.slotData[i][3], 0, GameMidlet.slotData[i + 1][3], 0, GameMidlet.slotData[i + 1][3].length);
                }

                if (GameMidlet.nameLength > 0) {
                    GameMidlet.slotData[slot][1] = new byte[GameMidlet.playerName.length];
                    System.arraycopy(GameMidlet.playerName, 0, GameMidlet.slotData[slot][1], 0, GameMidlet.playerName.length);
                } else {
                    GameMidlet.slotData[slot][1] = null;
                }

                GameMidlet.slotData[slot][2] = new byte[2];
                GameMidlet.slotData[slot][2][0] = (byte) (newScore / 256);
                GameMidlet.slotData[slot][2][1] = (byte) (newScore % 256);
                GameMidlet.slotData[slot][3] = new byte[]{1};
            }
        }

        if (inserted) {
            GameMidlet.store.writeSlots(GameMidlet.slotData);
        }

        return inserted;
    }

    /**
     * Opening records the time, stops the music, loads the two panel images and highlights page 1.
     * Closing shifts startMillis by the pause length so progress ignores it, restarts the music
     * and drops the images.
     */
    public final void setPadActive(boolean padActive) {
        if (padActive) {
            this.padStartMillis = System.currentTimeMillis();
            if (this.soundPlayer != null) {
                this.soundPlayer.stop();
            }

            this.padImage = GameMidlet.loadImage("pad");
            this.padImageActive = GameMidlet.loadImage("pae");
            this.panelHeight = (byte) this.padImage.getHeight();
            this.panelWidth = (byte) this.padImage.getWidth();
            this.panelPage = 1;
            this.padActive = true;
        } else {
            this.padActive = false;
            this.startMillis += System.currentTimeMillis() - this.padStartMillis;
            if (this.soundPlayer != null) {
                this.soundPlayer.play(true);
            }

            this.padImage = null;
            this.padImageActive = null;
        }

    }

    private int drawTitleHeader() {
        return drawHeader(true);
    }

    /**
     * Clears the buffer and returns the y where content starts. Example: with screenHeight 220 and
     * lineHeight 10 the line sits at 18 and content starts at 26.
     */
    private int drawHeader(boolean withLine) {
        this.graphics = this.screenBuffer.getGraphics();
        this.graphics.setColor(0x465838);
        this.graphics.fillRect(0, 0, screenWidth, screenHeight);
        Image corner = GameMidlet.loadImage("d");
        this.graphics.drawImage(corner, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        int lineY = GameMidlet.instance.fontLoader.lineHeight + screenHeight * 2 / 55;
        if (withLine) {
            this.graphics.setColor(0x333B2A);
            this.graphics.drawLine(0, lineY, screenWidth, lineY);
            this.graphics.setColor(0x040202);
            this.graphics.fillRect(0, lineY + 1, screenWidth, 2);
            this.graphics.setColor(0x5A6A32);
            this.graphics.drawLine(0, lineY + 3, screenWidth, lineY + 3);
        }

        return lineY + screenHeight * 2 / 55;
    }
}
