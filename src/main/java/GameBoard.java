import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// GameBoard — main game loop and rendering.
//
// Handles splash loading, grid initialisation, cell spawning,
// the coin/reserve economy, d-pad and fire input, and painting.
public final class GameBoard implements Runnable {

    /** GameBoard states */
    private static final int STATE_INIT      = 1;
    private static final int STATE_RUNNING   = 0;
    private static final int STATE_LOST      = 10;
    private static final int STATE_WON       = 100;
    /** Current board state: 1 = reset, 0 = playing, 10 = lost and 100 = won popups. */
    public  int     state;

    // ── Grid dimensions ───────────────────────────────────────────────────
    /** Index of the last playable column (at most 7). */
    public  int     maxCol;
    /** Index of the last playable row (at most 7). */
    public  int     maxRow;

    // ── Rendering back-buffer ─────────────────────────────────────────────
    /** Off-screen image holding the static background. */
    private Image   backBuffer;

    // ── Runtime policies ───────────────────────────────────────────────────
    /** When 1, starts {@link #clickSound} on a new thread after each toggle. */
    public  int     sound;
    /** Loading stage counter; counts up to 20. */
    private int     stage;

    /** Options from the settings: the hint level, and 1 to show and guard the rival's cells. */
    public  int     level;
    public  int     showRival;

    // ── Main-loop control flags ──────────────────────────────────────────
    public  boolean running;

    /** Screen width in pixels. */
    public  int     screenWidth;

    /** Frame delay in milliseconds between loop ticks. */
    private int     sleepMs;
    /** Animation frame counter — cycles values 0–39. */
    private int     frame;
    /** Screen height in pixels. */
    public  int     screenHeight;
    // ── Cell matrix (8 × 8) ──────────────────────────────────────────────
    /** All cells; indexed [column][row]. */
    public  Counters[][] cells;

    /** Loading progress 0–100 for the splash screen. */
    public  int     loadProgress;

    // ── Live-input state ──────────────────────────────────────────────────
    /** Last pressed d-pad direction: 1 up, 2 right, 3 down, 4 left. */
    public  int     moveDir;
    /** 1 when the fire button has been pressed. */
    public  int     actionPressed;
    private MidiPlayer clickSound;
    /** Cell icon sheet loaded from a.png. */
    private Image   tileImage;
    // ── Economy ───────────────────────────────────────────────────────────
    /** Current coin balance — spent on activations, refunded on deactivation. */
    public  int     coins;

    /** 1 when a free cell was found during the last spawnCell() search. */
    public  int     foundEmpty;
    /** Background style selector used by renderBackground(). */
    public  int     backgroundMode;
    /** Number of ticks a cell's timer must reach before it acts. */
    public  int     delayTicks;
    /** Column and row indices of the cursor. */
    public  int     cursorCol;
    public  int     cursorRow;

    // ── Asset atlas page ─────────────────────────────────────────────────
    /** Spritesheet loaded from b.png and used for tiles, digits, frames and popups. */
    private Image   spriteSheet;

    /** Canvas used for {@code repaint()}. */
    public  Canvas  canvas;
    public GameBoard(Canvas screen)
    {
        canvas = screen;

        // All 64 cells are created whatever the screen size. Any maxCol/maxRow up to 7 therefore
        // indexes a live object, and the loops never see null.
        cells = new Counters[8][8];
        cells[0][0]=new Counters();cells[0][1]=new Counters();cells[0][2]=new Counters();cells[0][3]=new Counters();
        cells[0][4]=new Counters();cells[0][5]=new Counters();cells[0][6]=new Counters();cells[0][7]=new Counters();
        cells[1][0]=new Counters();cells[1][1]=new Counters();cells[1][2]=new Counters();cells[1][3]=new Counters();
        cells[1][4]=new Counters();cells[1][5]=new Counters();cells[1][6]=new Counters();cells[1][7]=new Counters();
        cells[2][0]=new Counters();cells[2][1]=new Counters();cells[2][2]=new Counters();cells[2][3]=new Counters();
        cells[2][4]=new Counters();cells[2][5]=new Counters();cells[2][6]=new Counters();cells[2][7]=new Counters();
        cells[3][0]=new Counters();cells[3][1]=new Counters();cells[3][2]=new Counters();cells[3][3]=new Counters();
        cells[3][4]=new Counters();cells[3][5]=new Counters();cells[3][6]=new Counters();cells[3][7]=new Counters();
        cells[4][0]=new Counters();cells[4][1]=new Counters();cells[4][2]=new Counters();cells[4][3]=new Counters();
        cells[4][4]=new Counters();cells[4][5]=new Counters();cells[4][6]=new Counters();cells[4][7]=new Counters();
        cells[5][0]=new Counters();cells[5][1]=new Counters();cells[5][2]=new Counters();cells[5][3]=new Counters();
        cells[5][4]=new Counters();cells[5][5]=new Counters();cells[5][6]=new Counters();cells[5][7]=new Counters();
        cells[6][0]=new Counters();cells[6][1]=new Counters();cells[6][2]=new Counters();cells[6][3]=new Counters();
        cells[6][4]=new Counters();cells[6][5]=new Counters();cells[6][6]=new Counters();cells[6][7]=new Counters();
        cells[7][0]=new Counters();cells[7][1]=new Counters();cells[7][2]=new Counters();cells[7][3]=new Counters();
        cells[7][4]=new Counters();cells[7][5]=new Counters();cells[7][6]=new Counters();cells[7][7]=new Counters();
    }

    /** Current reserve total. */
    public  int     reserve;
    /** Pen position used while drawing a value bar. */
    public  int     barX;
    public  int     barY;
    /** Maximum number of occupied cells before spawning stops. */
    public  int     maxOccupied;
    /** Coin or reserve total that ends the round. */
    public  int     goal;
    @Override
    public final void run()
    {
        running = true;
        sleepMs = 50;

        state     = STATE_INIT;
        clickSound = new MidiPlayer();
        // ── Grid dimensions ──────────────────────────────────────────────
        maxCol = (screenWidth  - 35) / 35 - 1;
        // Capped at 7 because the cell array is fixed at 8 × 8 in the constructor. A larger index
        // would go out of bounds.
        if (maxCol > 7) maxCol = 7;

        // On a 320-px-high screen, (320 - 25) / 35 = 8, minus 1 gives maxRow = 7, so 8 rows.
        maxRow = (screenHeight - 25) / 35    - 1;
        if (maxRow > 7) maxRow = 7;

        // Seed the cursor at the board centre
        cursorCol = maxCol / 2;
        cursorRow = maxRow / 2;

        // Occupancy cap: 90 % of the grid
        maxOccupied = (maxCol + 1) * (maxRow + 1) * 90 / 100;

        while (running) {
            // ── Advance splash screen through its stage ──────────────────
            try {
                // stage is 0 on the first pass, so nothing loads then. Spreading the loads over
                // separate ticks lets the progress bar repaint between them.
                if (stage == 1) {
                    tileImage    = Image.createImage("/a.png");
                    loadProgress = 10;
                }
                if (stage == 3) {
                    spriteSheet   = Image.createImage("/b.png");
                    loadProgress = 30;
                }
                if (stage == 9) {
                    // This needs spriteSheet, which was loaded at stage 3.
                    renderBackground();
                    loadProgress = 90;
                }
                if (stage == 10) {
                    loadProgress = 100;
                    // Ticks last 50 ms during loading and 100 ms once play starts.
                    sleepMs = 100;
                    // Setting STATE_INIT here makes resetBoard run once on the first tick with
                    // stage above 10.
                    state = STATE_INIT;
                }
            } catch (IOException e) { System.out.println(e.getMessage()); }

            // ── Per-frame game logic (runs only when splash is done) ──────
            if (stage > 10) {

                // State 1: reset all cells and economy
                if (state == STATE_INIT) { resetBoard(); state = STATE_RUNNING; }

                // State 0: play loop
                if (state == STATE_RUNNING) {

                    // ── D-pad cursor movement ─────────────────────────────
                    if (moveDir == 1) {
                        // The cursor wraps around the edges. Each direction is cleared after one
                        // step, so a single press moves exactly one cell.
                        cursorRow--;
                        if (cursorRow < 0) cursorRow = maxRow;
                        moveDir = 0;
                    }
                    if (moveDir == 3) {
                        cursorRow++;
                        if (cursorRow > maxRow) cursorRow = 0;
                        moveDir = 0;
                    }
                    if (moveDir == 4) {
                        cursorCol--;
                        if (cursorCol < 0) cursorCol = maxCol;
                        moveDir = 0;
                    }
                    if (moveDir == 2) {
                        cursorCol++;
                        if (cursorCol > maxCol) cursorCol = 0;
                        moveDir = 0;
                    }

                    // ── Fire / action button ──────────────────────────────
                    if (actionPressed == 1) {

                        // Activate an idle cell if the coins cover its value
                        if ((cells[cursorCol][cursorRow].type != 0)
                                & (cells[cursorCol][cursorRow].bought == 0)
                                & (showRival == 0)
                                & (cells[cursorCol][cursorRow].value <= coins)) {
                            // The cost is the cell's current value. bought = 1 marks the cell as
                            // active.
                            coins = coins-cells[cursorCol][cursorRow].value;
                            cells[cursorCol][cursorRow].bought = 1;
                            // Each toggle starts a fresh Thread on the same clickSound Runnable.
                            if (sound == 1) { (new Thread(clickSound)).start(); }
                        } else if ((cells[cursorCol][cursorRow].type != 0)
                                & (cells[cursorCol][cursorRow].bought == 0)
                                & (showRival == 1)
                                & (cells[cursorCol][cursorRow].value <= coins)
                                & (cells[cursorCol][cursorRow].held == 0)) {
                            // Second mode: also resets the cell's timer
                            coins = coins-cells[cursorCol][cursorRow].value;
                            cells[cursorCol][cursorRow].bought = 1;
                            cells[cursorCol][cursorRow].timer   = 0;
                            if (sound == 1) { (new Thread(clickSound)).start(); }
                        }

                        // Deactivate an active cell and refund its value
                        else if ((cells[cursorCol][cursorRow].type != 0)
                                & (cells[cursorCol][cursorRow].bought == 1)) {
                            // The refund is the value at the moment of deactivation, not the price
                            // paid. A cell bought low and released high returns more coins than it
                            // cost.
                            cells[cursorCol][cursorRow].bought = 0;
                            coins = coins+cells[cursorCol][cursorRow].value;
                            cells[cursorCol][cursorRow].timer   = 0;
                            if (sound == 1) { (new Thread(clickSound)).start(); }
                        }

                        // The press is consumed whether or not any branch applied, so one press
                        // toggles at most one cell.
                        actionPressed = 0;
                    }

                    // ── Animate cell values each tick ─────────────────────
                    // A cell's value moves by its step; on reaching its maximum
                    // the step reverses, and a cell whose value falls to 0 or
                    // below is emptied.
                    for (int y = 0; y <= maxRow; ++y) {
                        for (int x = 0; x <= maxCol; ++x) {
                            if (cells[x][y].type > 0) {
                                // The empty check comes before the step is added. A value pushed
                                // to 0 or below is shown for one frame and cleared on the next
                                // tick.
                                if (cells[x][y].value <= 0) { cells[x][y].type = 0; }
                                // Once the value reaches its maximum, the step flips sign. The
                                // cell falls from then on, because nothing shown flips it back to
                                // positive.
                                if (cells[x][y].value >= cells[x][y].peak) {
                                    cells[x][y].step = -cells[x][y].step;
                                }
                                cells[x][y].value += cells[x][y].step;
                            }
                        }
                    }

                    // ── Spawn a new cell every 40 frame-ticks if below limit ─
                    if (frame == 39) {
                        int occupied = 0;
                        for (int y = 0; y <= maxRow; ++y) {
                            for (int x = 0; x <= maxCol; ++x) {
                                if (cells[x][y].type != 0) { ++occupied; }
                            }
                        }
                        // Spawning stops once occupied cells reach maxOccupied. On a 5 × 8 board
                        // that is 40 * 90 / 100 = 36.
                        if (occupied < maxOccupied) { spawnCell(); }
                    }

                    // ── Reserve economy tick ───────────────────────────────
                    // Each cell's timer runs while it waits; when it reaches
                    // delayTicks the cell's value moves into or out of the reserve.
                    foundEmpty = 0;
                    for (int y = 0; y <= maxRow; ++y) {
                        for (int x = 0; x <= maxCol; ++x) {
                            if (cells[x][y].type != 0) {

                                // Advance the timer of waiting cells
                                if (cells[x][y].timer != 0) { cells[x][y].timer += 1; }

                                // Start the timer for an idle, rising cell the reserve can cover
                                if ((cells[x][y].timer == 0)
                                        & (cells[x][y].held == 0)
                                        & (cells[x][y].bought == 0)
                                        & (cells[x][y].step > 0)
                                        & (cells[x][y].value <= reserve)) {
                                    cells[x][y].timer = 1;
                                }

                                // Timer elapsed: take the cell's value out of the reserve
                                if ((cells[x][y].timer >= delayTicks)
                                        & (cells[x][y].held == 0)
                                        & (cells[x][y].bought == 0)
                                        & (cells[x][y].step > 0)) {
                                    // Rechecked because the reserve may have shrunk while the
                                    // timer ran. Either way the timer is reset, so an unaffordable
                                    // cell just starts waiting again.
                                    if (cells[x][y].value <= reserve) {
                                        // held 2 marks the cell as holding value taken from the
                                        // reserve. Only a falling held cell gives it back.
                                        cells[x][y].held = 2;
                                        reserve = reserve-cells[x][y].value;
                                    }
                                    cells[x][y].timer = 0;
                                }

                                // Start the timer for a held, falling cell
                                if ((cells[x][y].timer == 0)
                                        & (cells[x][y].held == 2)
                                        & (cells[x][y].step < 0)) {
                                    cells[x][y].timer = 1;
                                }

                                // Timer elapsed: return the cell's value to the reserve
                                if ((cells[x][y].timer >= delayTicks)
                                        & (cells[x][y].held == 2)
                                        & (cells[x][y].step < 0)) {
                                    cells[x][y].held = 0;
                                    // The amount returned is the current value, not the amount
                                    // taken. The reserve gains or loses the difference.
                                    reserve = reserve+cells[x][y].value;
                                    cells[x][y].timer = 0;
                                }
                            }
                        }
                    }

                    // ── Check end-of-round conditions ──────────────────────
                    if (coins >= goal) {
                        state = STATE_WON;
                    } else if (reserve >= goal) {
                        state = STATE_LOST;
                    }
                }
            }

            // ── Repaint, then sleep and advance the counters ──────────────
            canvas.repaint();
            // Paint is forced to finish before the sleep, so each tick draws the state it just
            // computed.
            canvas.serviceRepaints();

            try { Thread.sleep(sleepMs); } catch (InterruptedException e) { }
            // stage is capped at 20 so it cannot overflow. Every value above 10 means loaded.
            if (stage < 20) stage++;
            ++frame;
            // frame cycles 0–39. The spawn check at frame 39 fires once every 40 ticks, about
            // every 4 s at 100 ms per tick.
            if (frame >= 40) frame = 0;
        }
    }

    // ── Rendering ─────────────────────────────────────────────────────────

    /**
     * Paints the current frame.
     *
     * <ul>
     *   <li><b>Loading screen</b> — green progress bar and percentage label.</li>
     *   <li><b>Play screen</b> — grid cells, cursor, and status panel.</li>
     *   <li><b>End popups</b> — drawn when the state is 10 or 100.</li>
     * </ul>
     */
    public final void paint(Graphics g)
    {
        // Stages 0–10 show the loading screen regardless of state.
        if (stage <= 10) {
            // ── Loading screen ────────────────────────────────────────────
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);

            g.setColor(68, 254, 3);
            // Face 64, style 1, size 8 are the MIDP constants for proportional, bold, small.
            g.setFont(Font.getFont(64, 1, 8));
            // Anchor 33 is BOTTOM | HCENTER, so the text sits just above the bar.
            g.drawString("Loading", screenWidth/2, screenHeight/2-5, 33);

            g.setColor(14, 49, 1);
            g.fillRect(screenWidth/2-50, screenHeight/2, 100, 10);

            g.setColor(27, 97, 0);
            // loadProgress 0–100 is used directly as the pixel width of the 100-px bar.
            g.fillRect(screenWidth/2-50, screenHeight/2, loadProgress, 10);

            g.setColor(45, 190, 0);
            g.drawRect(screenWidth/2-50, screenHeight/2, 100, 10);

            g.setColor(68, 254, 3);
            // Anchor 17 | 1 is TOP | HCENTER.
            g.drawString(Integer.toString(loadProgress)+" %", screenWidth/2, screenHeight/2+15, 17|1);
        } else if (state == STATE_RUNNING) {
            // ── Play screen ───────────────────────────────────────────────
            // Reset clip to full viewport
            g.setClip(0,
                    0,
                    screenWidth,
                    screenHeight);

            // Blit the static background
            g.drawImage(
                    backBuffer,
                    0,
                    0,
                    20);

            // Pixel origin of the first playable cell (top-left)
            int ox = (screenWidth-35-(maxCol + 1)*35)/2;
            // The grid is anchored to the bottom, 17 px above the edge. For 8 rows on a 320-px
            // screen: oy = 320 - 17 - 280 = 23.
            int oy = screenHeight-17-(maxRow + 1)*35;

            for (int y = 0; y <= maxRow; ++y) {
                for (int x = 0; x <= maxCol; ++x) {

                    // ── Draw cell icon ────────────────────────────────
                    if (cells[x][y].type != 0) {
                        int xo = 0;  // sheet offset for current icon

                        if (cells[x][y].step > 0) {
                            // Rising cell
                            if (cells[x][y].value <= (cells[x][y].peak*35)/100) {
                                xo = 0;
                            } else {
                                if (cells[x][y].value <= (cells[x][y].peak*40)/100) {
                                    xo = 35;
                                } else {
                                    xo = 70;
                                }
                            }
                        } else if (cells[x][y].step < 0) {
                            // Falling cell
                            if (cells[x][y].value <= (cells[x][y].peak*10)/100) {
                                xo = 175;
                            } else {
                                if (cells[x][y].value <= (cells[x][y].peak*20)/100) {
                                    xo = 140;
                                } else {
                                    if (cells[x][y].value <= (cells[x][y].peak*30)/100) {
                                        xo = 105;
                                    } else {
                                        xo = 70;
                                    }
                                }
                            }
                        }

                        // Clip to this cell and blit the icon
                        g.setClip(ox,
                                oy,
                                35,
                                35);
                        // The clip exposes one 35 × 35 tile. Shifting the sheet left by (type -
                        // 1) * 35 and up by xo places the wanted tile inside it. Anchor 20 is TOP
                        // | LEFT.
                        g.drawImage(
                                tileImage,
                                ox-(cells[x][y].type-1)*35,
                                oy-xo,
                                20);
                    }

                    // ── Draw cursor highlight ─────────────────────────
                    if ((cursorCol == x) & (cursorRow == y)) {
                        int xo2 = 0;
                        // The cursor frame shows whether the cell is empty, active (bought 1) or
                        // idle.
                        if (cells[x][y].type == 0) {
                            xo2 = 70;
                        } else if (cells[x][y].bought == 1) {
                            xo2 = 105;
                        } else {
                            xo2 = 35;
                        }
                        g.setClip(ox, oy, 35, 35);
                        g.drawImage(spriteSheet, ox-xo2, oy, 20);
                    }

                    // ── Draw value bar above each occupied cell ───────
                    if (cells[x][y].type != 0) {
                        boolean falling = (cells[x][y].step < 0);
                        int     colorCode = 0;
                        // Later tests override earlier ones. A held cell in showRival 1 always gets
                        // code 3, even if it is active.
                        if (cells[x][y].bought == 1) { colorCode = 1; }
                        if ((cells[x][y].bought == 1) & (cells[x][y].step < 0)
                                & (level >= 1)) { colorCode = 2; }
                        if (cells[x][y].held == 2 & showRival == 1) { colorCode = 3; }
                        // The bar sits 5 px above the cell top. With its 4-px top edge, it reaches
                        // 9 px into the row above.
                        drawValueBar(g, cells[x][y].value, ox + 4, oy - 5, colorCode, falling ? 1 : 0);
                    }

                    // After each row, ox is reset to the same centred start used above.
                    ox += 35;
                }
                oy += 35;
                ox = (screenWidth-35-(maxCol + 1)*35)/2;
            }

            // ── Draw coin total in the status panel ───────────────────
            String goldStr = Integer.toString(coins);
            while (goldStr.length() < 2) goldStr = "0" + goldStr;

            int tx = screenWidth-77;
            for (int c = 0; c <= goldStr.length()-1; ++c) {
                drawScoreDigit(g, goldStr.substring(c, c + 1), tx, screenHeight-12);
                tx += 7;
            }

            // ── Cover the coin and reserve gauges above their levels ──
            int sp  = screenHeight-92;
            // sp is the gauge height. For 320 px, sp = 228. Coins of 300 against a goal of 50000
            // give 300 * 228 / 50000 = 1, so 227 px of black cover the unfilled part from the top.
            int sv1 = sp-coins*sp/goal;
            // Clamped so a negative or over-goal total never draws outside the gauge.
            if (sv1 < 0) { sv1 = 0; }
            if (sv1 > sp) { sv1 = sp; }

            int sv2 = sp-reserve*sp/goal;
            if (sv2 < 0) { sv2 = 0; }
            if (sv2 > sp) { sv2 = sp; }

            g.setColor(0, 0, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(screenWidth-16, 46, 4, sv1);
            g.fillRect(screenWidth-7, 46, 4, sv2);
        }

        // ── Draw end popups ───────────────────────────────────────────
        if (state == STATE_LOST) {
            // These popups draw over whatever the branch above painted.
            g.setClip(screenWidth/2-60, screenHeight/2-63, 120, 127);
            g.drawImage(spriteSheet, screenWidth/2-60, screenHeight/2-63-60, 20);
            // The popup marker shows for 5 ticks, then hides for 5, using frame's 0–39 cycle.
            if (((frame >= 5) & (frame < 10)) | ((frame >= 15) & (frame < 20))
                    | ((frame >= 25) & (frame < 30)) | ((frame >= 35) & (frame < 40))) {
                g.setClip(screenWidth/2-60+44, screenHeight/2-63+48, 26, 15);
                g.drawImage(
                        spriteSheet,
                        screenWidth/2-60+44-210,
                        screenHeight/2-63+48,
                        20);
            }
        }
        if (state == STATE_WON) {
            g.setClip(screenWidth/2-56, screenHeight/2-63, 112, 127);
            g.drawImage(spriteSheet, screenWidth/2-56-120, screenHeight/2-63-60, 20);
            if (((frame >= 5) & (frame < 10)) | ((frame >= 15) & (frame < 20))
                    | ((frame >= 25) & (frame < 30)) | ((frame >= 35) & (frame < 40))) {
                g.setClip(screenWidth/2-56+44, screenHeight/2-63+48, 26, 15);
                g.drawImage(
                        spriteSheet,
                        screenWidth/2-56+41-210,
                        screenHeight/2-63+50-24,
                        20);
            }
        }
    }

    // ── Board initialisation ──────────────────────────────────────────────

    /**
     * Resets economy and all cells to starting state, seeds three initial cells,
     * and rebuilds the off-screen back-buffer.
     */
    private void resetBoard()
    {
        goal = 50000;
        // Every round starts with 300 coins, a reserve of 1000 and a goal of 50000.
        coins   = 300;
        reserve   = 1000;

        // Only the playable area is reset. Cells beyond maxCol/maxRow are never used.
        for (int y = 0; y <= maxRow; ++y) {
            for (int x = 0; x <= maxCol; ++x) {
                cells[x][y].type   = 0;
                cells[x][y].timer = 0;
                cells[x][y].peak       = 0;
                cells[x][y].step         = 0;
                cells[x][y].value       = 0;
                cells[x][y].held       = 0;
                cells[x][y].bought       = 0;
            }
        }

        // Three spawns seed the board. Each can fail silently if its 50 random tries find no empty
        // slot.
        spawnCell();
        spawnCell();
        spawnCell();

        // The background is rebuilt on every reset, after spriteSheet has loaded.
        renderBackground();
    }

    // ── Background image builder ──────────────────────────────────────────

    /**
     * Pre-renders the static background (tiles and side panel) into
     * {@link #backBuffer}.
     */
    private void renderBackground()
    {
        backgroundMode  = 1;

        backBuffer = null;
        // The buffer matches the screen size, so paint can blit it at 0, 0 without scaling.
        backBuffer = Image.createImage(screenWidth, screenHeight);
        Graphics gx = backBuffer.getGraphics();

        gx.setClip(0, 0, screenWidth, screenHeight);
        gx.setColor(0, 0, 0);
        gx.fillRect(0, 0, screenWidth, screenHeight);

        if (backgroundMode == 1) {
            // Tile grid cells
            for (int x = 0; x <= screenWidth; x = x+35) {
                for (int y = 0; y <= screenHeight; y = y+35) {
                    gx.setClip(x, y, 35, 35);
                    // Anchor 0 is treated as TOP | LEFT in MIDP.
                    gx.drawImage(spriteSheet, x, y, 0);
                }
            }
            // Panel bottom bar
            gx.setClip(screenWidth-89, screenHeight-17, 89, 17);
            gx.drawImage(spriteSheet, screenWidth-89, screenHeight-17-35, 0);

            // Right bar — scales with panel height
            for (int y = 20; y <= screenHeight-40; y = y+17) {
                gx.setClip(screenWidth-23, y, 23, 17);
                gx.drawImage(spriteSheet, screenWidth-23-89, y-35, 0);
            }

            // Top and bottom corner caps
            gx.setClip(screenWidth-35, 0, 35, 46);
            gx.drawImage(spriteSheet, screenWidth-35-140, 0, 0);
            gx.setClip(screenWidth-35, screenHeight-46, 35, 46);
            gx.drawImage(
                    spriteSheet, screenWidth-35-175, screenHeight-46, 0);
        }
    }

    // ── Cell spawner ──────────────────────────────────────────────────────

    /**
     * Spawns a new cell in a random empty slot on the board, up to 50 attempts.
     * Assigns step, maximum and starting value based on the chosen type.
     */
    private void spawnCell()
    {
        int i    = -1, j = -1;
        Random rn = new Random();

        foundEmpty = 0;
        for (int p = 0; p < 50; ++p) {
            // Masking the sign bit keeps the number non-negative. Otherwise % could return a
            // negative index for negative nextInt() results.
            i = (rn.nextInt() & 0x7fffffff) % (maxCol + 1);
            j = (rn.nextInt() & 0x7fffffff) % (maxRow + 1);
            // Setting p to 50 ends the search and leaves i, j on the free slot. If all 50 random
            // picks hit occupied cells, foundEmpty stays 0 and nothing spawns, even if a free slot
            // exists.
            if (cells[i][j].type == 0) { p = 50; foundEmpty = 1; }
        }

        if (foundEmpty == 1) {
            // type 1–5 picks the step and peak ranges below and the icon
            // column in tileImage. 0 always means empty.
            cells[i][j].type = (rn.nextInt() & 0x7fffffff)%5 + 1;

            if (cells[i][j].type == 1) {
                cells[i][j].step     = (rn.nextInt() & 0x7fffffff) % 5 + 1;
                cells[i][j].peak   = (rn.nextInt() & 0x7fffffff)%800 + 200;
            }
            if (cells[i][j].type == 2) {
                cells[i][j].step     = (rn.nextInt() & 0x7fffffff) % 6 + 3;
                cells[i][j].peak   = (rn.nextInt() & 0x7fffffff)%1000 + 600;
            }
            if (cells[i][j].type == 3) {
                cells[i][j].step     = (rn.nextInt() & 0x7fffffff) % 13 + 6;
                cells[i][j].peak   = (rn.nextInt() & 0x7fffffff)%2800 + 1200;
            }
            if (cells[i][j].type == 4) {
                cells[i][j].step     = (rn.nextInt() & 0x7fffffff) % 26 + 15;
                cells[i][j].peak   = (rn.nextInt() & 0x7fffffff)%5000 + 3000;
            }
            if (cells[i][j].type == 5) {
                cells[i][j].step     = (rn.nextInt() & 0x7fffffff) % 41 + 30;
                cells[i][j].peak   = (rn.nextInt() & 0x7fffffff)%8000 + 6000;
            }

            // Every cell starts at a third of its peak. For example, peak 900 gives a start
            // value of 300. The cell spawns idle, unheld and with its timer stopped.
            cells[i][j].value = cells[i][j].peak/3;
            cells[i][j].bought   = 0;
            cells[i][j].held = 0;
            cells[i][j].timer = 0;
        }
    }

    // ── Score and bar digit helpers ───────────────────────────────────────

    /**
     * Draws one 7 × 7 digit '0'–'9' or '-' of the coin total in the status panel.
     */
    private void drawScoreDigit(Graphics g, String s, int x, int y)
    {
        int xo = 0;

        g.setClip(x, y, 7, 7);
        // Any string not listed leaves xo at 0, so it draws the same glyph as '1'.
        if      (s.equals("1")) { xo = 0;  }
        else if (s.equals("2")) { xo = 7;  }
        else if (s.equals("3")) { xo = 14; }
        else if (s.equals("4")) { xo = 21; }
        else if (s.equals("5")) { xo = 28; }
        else if (s.equals("6")) { xo = 35; }
        else if (s.equals("7")) { xo = 42; }
        else if (s.equals("8")) { xo = 49; }
        else if (s.equals("9")) { xo = 56; }
        else if (s.equals("0")) { xo = 63; }
        else if (s.equals("-")) { xo = 70; }

        // Score glyphs are 7 px apart in the sheet. The drawn digit is picked by shifting the
        // sheet so that glyph lands in the 7 × 7 clip.
        g.drawImage(spriteSheet, x-xo-141, y-46, 20);
    }

    /**
     * Draws one 5 × 8 digit '0'–'9' inside a cell's value bar.
     */
    private void drawBarDigit(Graphics g, String s, int x, int y)
    {
        int xo = 0;

        g.setClip(x, y, 5, 8);
        if      (s.equals("1")) { xo = 0;  }
        else if (s.equals("2")) { xo = 5;  }
        else if (s.equals("3")) { xo = 10; }
        else if (s.equals("4")) { xo = 15; }
        else if (s.equals("5")) { xo = 20; }
        else if (s.equals("6")) { xo = 25; }
        else if (s.equals("7")) { xo = 30; }
        else if (s.equals("8")) { xo = 35; }
        else if (s.equals("9")) { xo = 40; }
        else if (s.equals("0")) { xo = 45; }

        // Bar glyphs are 5 px apart, in the sheet row 52 px down.
        g.drawImage(spriteSheet, x-xo, y-52, 20);
    }

    /**
     * Draws a framed bar showing {@code val}; {@code colorCode} picks the
     * frame and fill colour, {@code align} picks the marker drawn at level 2.
     */
    private void drawValueBar(Graphics g, int val, int px, int py, int colorCode, int align)
    {
        int   ix;
        int   dx = 0;

        String rem = Integer.toString(val);
        // The bar needs 5 px per digit. For example, 1234 gives 20 px. Level 2 adds 10 px for the
        // marker at the left.
        int    len = rem.length()*5;
        // The same 10 px become dx below, which shifts the digits right so they clear the marker.
        if (level == 2) { len += 10; }

        // Frame
        if (colorCode == 0) {
            // Top bar
            g.setClip(px-4, py-4, 4, 4);
            g.drawImage(spriteSheet, px-4-57, py-4-52, 20);
            ix = px;
            // The edge is tiled in 5-px pieces. Each piece is clipped to 5 px, and the right cap
            // is drawn at px + len.
            while (ix < px+len) {
                g.setClip(ix, py-4, 5, 4);
                g.drawImage(spriteSheet, ix-62, py-4-52, 20);
                ix = ix+5;
            }
            g.setClip(px+len, py-4, 4, 4);
            g.drawImage(spriteSheet, px+len-66, py-4-52, 20);
            if (level == 2) {
                dx = 10;
            } else {
                dx = 0;
            }
            barY = py;
            g.setClip(px-4, barY, 4, 8);
            g.drawImage(spriteSheet, px-4-53, barY-52, 20);
            g.setColor(255, 255, 255);
            g.setClip(px, barY, len, 8);
            g.fillRect(px, barY, len, 8);
            g.setClip(px+len, barY, 4, 8);
            g.drawImage(spriteSheet, px+len-50, barY-52, 20);
            // barX and barY are left at the pen's end position after the call.
            barX = px+dx;
            for (int i = 1; i <= rem.length(); ++i) {
                drawBarDigit(g, rem.substring(i-1, i), barX, barY);
                barX = barX+5;
            }
            barY = barY+8;
            g.setClip(px-4, barY, 4, 4);
            g.drawImage(spriteSheet, px-4-57, barY-56, 20);
            ix = px;
            while (ix < px+len) {
                g.setClip(ix, barY, 5, 4);
                g.drawImage(spriteSheet, ix-62, barY-56, 20);
                ix = ix+5;
            }
            g.setClip(px+len, barY, 4, 4);
            g.drawImage(spriteSheet, px+len-66, barY-56, 20);
        }
        if (colorCode == 1) {
            // Top bar
            g.setClip(px-4, py-4, 4, 4);
            g.drawImage(spriteSheet, px-4-77, py-4-52, 20);
            ix = px;
            while (ix < px+len) {
                g.setClip(ix, py-4, 5, 4);
                g.drawImage(spriteSheet, ix-82, py-4-52, 20);
                ix = ix+5;
            }
            g.setClip(px+len, py-4, 4, 4);
            g.drawImage(spriteSheet, px+len-86, py-4-52, 20);
            if (level == 2) {
                dx = 10;
            } else {
                dx = 0;
            }
            barY = py;
            g.setClip(px-4, barY, 4, 8);
            g.drawImage(spriteSheet, px-4-73, barY-52, 20);
            g.setColor(0, 255, 0);
            g.setClip(px, barY, len, 8);
            g.fillRect(px, barY, len, 8);
            g.setClip(px+len, barY, 4, 8);
            g.drawImage(spriteSheet, px+len-70, barY-52, 20);
            barX = px+dx;
            for (int i = 1; i <= rem.length(); ++i) {
                drawBarDigit(g, rem.substring(i - 1, i), barX, barY);
                barX = barX+5;
            }
            barY = barY+8;
            g.setClip(px-4, barY, 4, 4);
            g.drawImage(spriteSheet, px-4-77, barY-56, 20);
            ix = px;
            while (ix < px+len) {
                g.setClip(ix, barY, 5, 4);
                g.drawImage(spriteSheet, ix-82, barY-56, 20);
                ix = ix+5;
            }
            g.setClip(px+len, barY, 4, 4);
            g.drawImage(spriteSheet, px+len-86, barY-56, 20);
        }
        if (colorCode == 2) {
            // Top bar
            g.setClip(px-4, py-4, 4, 4);
            g.drawImage(spriteSheet, px-4-117, py-4-52, 20);
            ix = px;
            while (ix < px+len) {
                g.setClip(ix, py-4, 5, 4);
                g.drawImage(spriteSheet, ix-122, py-4-52, 20);
                ix = ix+5;
            }
            g.setClip(px+len, py-4, 4, 4);
            g.drawImage(spriteSheet, px+len-126, py-4-52, 20);
            if (level == 2) {
                dx = 10;
            } else {
                dx = 0;
            }
            barY = py;
            g.setClip(px-4, barY, 4, 8);
            g.drawImage(spriteSheet, px-4-113, barY-52, 20);
            g.setColor(251, 165, 165);
            g.setClip(px, barY, len, 8);
            g.fillRect(px, barY, len, 8);
            g.setClip(px+len, barY, 4, 8);
            g.drawImage(spriteSheet, px+len-110, barY-52, 20);
            barX = px+dx;
            for (int i = 1; i <= rem.length(); ++i) {
                drawBarDigit(g, rem.substring(i - 1, i), barX, barY);
                barX = barX+5;
            }
            barY = barY+8;
            g.setClip(px-4, barY, 4, 4);
            g.drawImage(spriteSheet, px-4-117, barY-56, 20);
            ix = px;
            while (ix < px+len) {
                g.setClip(ix, barY, 5, 4);
                g.drawImage(spriteSheet, ix-122, barY-56, 20);
                ix = ix+5;
            }
            g.setClip(px+len, barY, 4, 4);
            g.drawImage(spriteSheet, px+len-126, barY-56, 20);
        }
        if (colorCode == 3) {
            // Top bar
            g.setClip(px-4, py-4, 4, 4);
            g.drawImage(spriteSheet, px-4-97, py-4-52, 20);
            ix = px;
            while (ix < px+len) {
                g.setClip(ix, py-4, 5, 4);
                g.drawImage(spriteSheet, ix-102, py-4-52, 20);
                ix = ix+5;
            }
            g.setClip(px+len, py-4, 4, 4);
            g.drawImage(spriteSheet, px+len-106, py-4-52, 20);
            if (level == 2) {
                dx = 10;
            } else {
                dx = 0;
            }
            barY = py;
            g.setClip(px-4, barY, 4, 8);
            g.drawImage(spriteSheet, px-4-93, barY-52, 20);
            g.setColor(109, 207, 246);
            g.setClip(px, barY, len, 8);
            g.fillRect(px, barY, len, 8);
            g.setClip(px+len, barY, 4, 8);
            g.drawImage(spriteSheet, px+len-90, barY-52, 20);
            barX = px+dx;
            for (int i = 1; i <= rem.length(); ++i) {
                drawBarDigit(g, rem.substring(i-1, i), barX, barY);
                barX = barX+5;
            }
            barY = barY+8;
            g.setClip(px-4, barY, 4, 4);
            g.drawImage(spriteSheet, px-4-97, barY-56, 20);
            ix = px;
            while (ix < px+len) {
                g.setClip(ix, barY, 5, 4);
                g.drawImage(spriteSheet, ix-102, barY-56, 20);
                ix = ix+5;
            }
            g.setClip(px+len, barY, 4, 4);
            g.drawImage(spriteSheet, px+len-106, barY-56, 20);
        }

        // The marker is drawn only at level 2, in the 10 px freed by len. align 1 is passed for
        // falling cells and picks the second marker row.
        if ((level == 2) & (align == 0)) {
            g.setClip(px, py+1, 9, 6);
            g.drawImage(spriteSheet, px-112, py+1-36, 20);
        }
        if ((level == 2) & (align == 1)) {
            g.setClip(px, py+1, 9, 6);
            g.drawImage(spriteSheet, px-112, py+1-45, 20);
        }
    }
}
