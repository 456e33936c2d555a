/*
 * Checks the MIDlet's music player p and the engine's click. The music plays in the menus, stops
 * while a game is open and starts again on return to the menu. Once sound is turned off in the
 * settings, it stays stopped even after a game. The click player sits in the engine's private
 * clickSound field, reached by reflection, and must start when fire buys a cell at the cursor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

    @Test
    public void musicPlaysInTheMenusAndStopsForAGame() throws Exception {
        Phone.startToMenu();
        Player music = Phone.midlet().p;
        assertEquals(Player.STARTED, music.getState());
        Phone.openGame(1);
        assertNotEquals(Player.STARTED, music.getState());
        Phone.command("В меню");
        Phone.await("the main menu", () -> Phone.current() instanceof Realtor.MainMenu);
        assertEquals(Player.STARTED, music.getState());
    }

    @Test
    public void soundOffInTheSettingsStopsTheMusicAndItStaysStopped() throws Exception {
        Phone.startToMenu();
        Player music = Phone.midlet().p;
        MenuTest.chooseSettings(0, 0, 1);
        assertNotEquals(Player.STARTED, music.getState());

        Phone.openGame(1);
        Phone.command("В меню");
        Phone.await("the main menu", () -> Phone.current() instanceof Realtor.MainMenu);
        assertNotEquals(Player.STARTED, music.getState());
    }

    @Test
    public void aBuyStartsTheClick() throws Exception {
        GameBoard engine = Phone.startGame();
        // With the reserve at zero and 300 coins covering the value of 10, the press is a buy.
        engine.reserve = 0;
        GameTest.place(engine, engine.cursorCol, engine.cursorRow, 10, 0, 1000);
        Field clickSound = GameBoard.class.getDeclaredField("clickSound");
        clickSound.setAccessible(true);
        Player click = ((MidiPlayer) clickSound.get(engine)).player;
        assertNotEquals(Player.STARTED, click.getState());

        Phone.press(Canvas.FIRE);
        Phone.await("the click", () -> click.getState() == Player.STARTED);
    }
}
