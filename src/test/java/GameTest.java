/*
 * Drives a started game engine from the test thread while the engine ticks on its own, and checks
 * buying and selling, cursor wrapping, the rival's take and give-back, a cell's rise and fall,
 * spawning and the end of a round. The helpers write cells straight into the engine's grid. They
 * then press keys through Phone and poll until the engine clears its press or move flag, so each
 * assertion reads state the engine has already acted on. Most tests zero the reserve, which the
 * rival test shows the rival's takes are paid from.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameTest {

    /** Puts a cell of this value, step and maximum on the board, making it occupied last. */
    static Counters place(GameBoard engine, int col, int row, int value, int step, int max) {
        Counters cell = engine.cells[col][row];
        cell.value = value;
        cell.step = step;
        cell.peak = max;
        cell.bought = 0;
        cell.held = 0;
        cell.timer = 0;
        cell.type = 1;
        return cell;
    }

    /** Empties every cell of the board but the one given. */
    static void clearBut(GameBoard engine, Counters kept) {
        // Bounds are inclusive: maxCol and maxRow are the last indices, not sizes.
        for (int col = 0; col <= engine.maxCol; col++) {
            for (int row = 0; row <= engine.maxRow; row++) {
                if (engine.cells[col][row] != kept) {
                    engine.cells[col][row].type = 0;
                }
            }
        }
    }

    /**
     * Counts cells whose type is not zero, the same occupancy test that place and clearBut use.
     */
    static int occupied(GameBoard engine) {
        int occupied = 0;
        for (int col = 0; col <= engine.maxCol; col++) {
            for (int row = 0; row <= engine.maxRow; row++) {
                if (engine.cells[col][row].type != 0) {
                    occupied++;
                }
            }
        }
        return occupied;
    }

    /** Presses fire and waits until the engine has taken the press. */
    static void fire(GameBoard engine) throws Exception {
        Phone.press(Canvas.FIRE);
        // The engine resets actionPressed to zero once it has acted on the press, so the caller
        // can read coins and cell fields straight after.
        Phone.await("the press to be taken", () -> engine.actionPressed == 0);
    }

    /** Presses fire on this cell and checks whether it is bought and the coins that are left. */
    static void fire(GameBoard engine, Counters cell, int bought, int coins) throws Exception {
        fire(engine);
        assertEquals(bought, cell.bought);
        assertEquals(coins, engine.coins);
    }

    static void move(GameBoard engine, int gameAction, int col, int row) throws Exception {
        Phone.press(gameAction);
        // moveDir going back to zero marks the move as done, after which the cursor must sit at
        // the given column and row.
        Phone.await("the move", () -> engine.moveDir == 0);
        assertEquals(col, engine.cursorCol);
        assertEquals(row, engine.cursorRow);
    }

    @Test
    public void loadingEndsInPlay() throws Exception {
        GameBoard engine = Phone.startGame();
        // A new game starts with 300 coins, a reserve of 1000, at least three occupied cells and
        // the cursor in the middle, e.g. column 2 when maxCol is 4.
        assertEquals(300, engine.coins);
        assertEquals(1000, engine.reserve);
        assertTrue(occupied(engine) >= 3);
        assertEquals(engine.maxCol / 2, engine.cursorCol);
        assertEquals(engine.maxRow / 2, engine.cursorRow);
    }

    @Test
    public void theArrowsMoveTheCursorOneCellAndWrapAtTheEdges() throws Exception {
        GameBoard engine = Phone.startGame();
        int col = engine.cursorCol;
        // Steps up from the middle to row 0 one press at a time, then one more UP wraps to maxRow
        // and DOWN wraps back to 0; the column run does the same leftwards and rightwards.
        for (int row = engine.cursorRow - 1; row >= 0; row--) {
            move(engine, Canvas.UP, col, row);
        }
        move(engine, Canvas.UP, col, engine.maxRow);
        move(engine, Canvas.DOWN, col, 0);
        int row = engine.cursorRow;
        for (col = engine.cursorCol - 1; col >= 0; col--) {
            move(engine, Canvas.LEFT, col, row);
        }
        move(engine, Canvas.LEFT, engine.maxCol, row);
        move(engine, Canvas.RIGHT, 0, row);
    }

    @Test
    public void fireBuysWhatTheCoinsCoverAndSellsAtTheValueThen() throws Exception {
        GameBoard engine = Phone.startGame();
        engine.reserve = 0;
        Counters cell = place(engine, engine.cursorCol, engine.cursorRow, 100, 0, 1000);
        // Buying at value 100 takes 300 down to 200; selling after the value rises to 150 gives
        // 200 + 150 = 350.
        fire(engine, cell, 1, 200);
        cell.value = 150;
        fire(engine, cell, 0, 350);

        engine.coins = 99;
        // 99 coins do not cover the value of 150, so fire neither buys nor changes the coins.
        fire(engine, cell, 0, 99);

        engine.coins = 300;
        // held 2 marks the cell as the rival's. With the rival shown, fire leaves the cell and the
        // coins alone, but with showRival 0 the cell is bought at 150, leaving 300 − 150 = 150.
        cell.held = 2;
        fire(engine, cell, 0, 300);

        engine.showRival = 0;
        fire(engine, cell, 1, 150);
    }

    @Test
    public void theRivalTakesARisingCellAndGivesItBackWhenItFalls() throws Exception {
        GameBoard engine = Phone.startGame();
        engine.reserve = 60;
        engine.delayTicks = 5;
        Counters cell = place(engine, 0, 0, 10, 1, 100000);
        clearBut(engine, cell);
        // Spawned cells start at 66 or more, beyond what the reserve covers, so only this cell moves it.
        Phone.await("the take", () -> engine.reserve != 60);
        // The rival pays for the take from the reserve: a take at 15 leaves 60 − 15 = 45 and sets
        // held to 2. Either 14 or 15 is accepted as the value taken at.
        int value = cell.value;
        assertEquals(2, cell.held);
        assertEquals(60 - value, engine.reserve);
        assertTrue("taken at " + value, value == 15 || value == 14);

        int reserve = engine.reserve;
        // A negative step makes the cell fall; the rival then lets it go, held drops to 0 and the
        // reserve gets the cell's current value back.
        cell.step = -1;
        Phone.await("the give-back", () -> engine.reserve != reserve);
        assertEquals(0, cell.held);
        assertEquals(reserve + cell.value, engine.reserve);
    }

    @Test
    public void aCellRisesToItsMaximumThenFallsAndEmpties() throws Exception {
        GameBoard engine = Phone.startGame();
        engine.reserve = 0;
        Counters cell = place(engine, 0, 0, 10, 5, 30);
        // With step 5 the value climbs from 10 to the peak of 30 and comes back down, the path
        // allowing values as low as −5 before the cell empties.
        int[] path = {10, 15, 20, 25, 30, 25, 20, 15, 10, 5, 0, -5};
        int[] at = {0};
        Phone.await("the cell to empty", () -> {
            int value = cell.value;
            // Polling can miss values, so each sample is searched for from the last matched
            // position onward. Since the position only moves forward, a value that climbs again
            // after falling, or one off the path, fails the check.
            while (at[0] < path.length && path[at[0]] != value) {
                at[0]++;
            }
            assertTrue("value " + value + " off the path", at[0] < path.length);
            return cell.type == 0;
        });
    }

    @Test
    public void aCellSpawnsEveryFortyTicksUntilNineTenthsAreTaken() throws Exception {
        GameBoard engine = Phone.startGame();
        engine.reserve = 0;
        // This cell rises by one a tick: it counts the ticks.
        Counters clock = place(engine, 0, 0, 1000, 1, 1000000);
        clearBut(engine, clock);
        // The two awaits catch consecutive spawns, so the clock's rise between them is the spawn
        // interval of 40 ticks.
        Phone.await("a spawn", () -> occupied(engine) == 2);
        int first = clock.value;
        Phone.await("the next spawn", () -> occupied(engine) == 3);
        assertEquals(40, clock.value - first);

        // Fills free cells column by column until maxOccupied cells are taken, reaching the spawn
        // limit by hand.
        for (int col = 0, free = engine.maxOccupied - 3; free > 0; col++) {
            for (int row = 0; row <= engine.maxRow && free > 0; row++) {
                if (engine.cells[col][row].type == 0) {
                    place(engine, col, row, 100, 0, 1000);
                    free--;
                }
            }
        }
        assertEquals(engine.maxOccupied, occupied(engine));
        int now = clock.value;
        // More than 40 ticks pass with no new cell, which shows spawning stops at maxOccupied.
        Phone.await("forty ticks more", () -> clock.value > now + 40);
        assertEquals(engine.maxOccupied, occupied(engine));
    }

    @Test
    public void winningMakesTheRivalFasterAndLosingStartsAgain() throws Exception {
        GameBoard engine = Phone.startGame();
        Realtor realtor = Phone.midlet();
        engine.coins = 50000;
        // 50000 coins bring up the win popup in state 100; fire on it starts the next round with
        // the reserve back at 1000.
        Phone.await("the win popup", () -> engine.state == 100);
        fire(engine);
        Phone.await("the next round", () -> engine.state == 0 && engine.reserve == 1000);
        assertTrue(engine.coins <= 300);
        // The new game's delay of 50 drops by 5 to 45 after the win, in both the MIDlet's
        // bot_count and the engine's delayTicks, and the saved record follows.
        assertEquals(45, realtor.bot_count);
        assertEquals(45, engine.delayTicks);
        assertEquals("045001002001", MenuTest.savedRecord());

        engine.reserve = 50000;
        // A reserve of 50000 brings up the lose popup in state 10, and losing leaves the delay at
        // 45.
        Phone.await("the lose popup", () -> engine.state == 10);
        fire(engine);
        Phone.await("the next round", () -> engine.state == 0 && engine.reserve == 1000);
        assertEquals(45, realtor.bot_count);

        realtor.bot_count = 4;
        engine.coins = 50000;
        Phone.await("the win popup", () -> engine.state == 100);
        fire(engine);
        Phone.await("the next round", () -> engine.state == 0);
        // A win from 4 gives 1 rather than 4 − 5 = −1.
        assertEquals(1, engine.delayTicks);
    }

    @Test
    public void restartBeginsTheRoundAgainAndMenuLeavesAfterSavingAWin() throws Exception {
        GameBoard engine = Phone.startGame();
        engine.coins = 1234;
        Phone.command("Сначала");
        // The restart command brings coins back to at most 300 and the reserve to 1000, in state
        // 0.
        Phone.await("the restart", () -> engine.coins <= 300 && engine.state == 0);
        assertEquals(1000, engine.reserve);

        Realtor.MainMenu menu = Phone.midlet().getMenu();
        engine.coins = 50000;
        Phone.await("the win popup", () -> engine.state == 100);
        // Leaving the win popup by the menu command still counts the win: bot_count becomes 45,
        // the record is saved and a new MainMenu replaces the earlier one.
        Phone.command("В меню");
        Phone.await("the main menu", () -> Phone.current() instanceof Realtor.MainMenu);
        assertNotSame(menu, Phone.current());
        assertEquals(45, Phone.midlet().bot_count);
        assertEquals("045001002001", MenuTest.savedRecord());
    }
}
