import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

    @Test
    public void musicPlaysInTheMenusAndStopsForAGame() throws Exception {
        Phone.startToMenu();
        Player music = Phone.midlet().p;
        assertEquals(Player.STARTED, music.getState());
        Phone.select(1);
        Phone.await("the game canvas", () -> Phone.current() instanceof Canvas);
        assertNotEquals(Player.STARTED, music.getState());
        Phone.command("В меню");
        Phone.await("the main menu", () -> Phone.current() instanceof Realtor.MainMenu);
        assertEquals(Player.STARTED, music.getState());
    }

    @Test
    public void soundOffInTheSettingsStopsTheMusicAndItStaysStopped() throws Exception {
        Phone.startToMenu();
        Player music = Phone.midlet().p;
        Phone.select(2);
        Phone.await("the settings form", () -> Phone.current() instanceof Form);
        ((ChoiceGroup) ((Form) Phone.current()).get(2)).setSelectedIndex(1, true);
        Phone.command("Ok");
        Phone.await("the main menu", () -> Phone.current() instanceof Realtor.MainMenu);
        assertNotEquals(Player.STARTED, music.getState());

        Phone.select(1);
        Phone.await("the game canvas", () -> Phone.current() instanceof Canvas);
        Phone.command("В меню");
        Phone.await("the main menu", () -> Phone.current() instanceof Realtor.MainMenu);
        assertNotEquals(Player.STARTED, music.getState());
    }

    @Test
    public void aBuyStartsTheClick() throws Exception {
        GameBoard engine = Phone.startGame();
        engine.reserve = 0;
        Counters cell = engine.cells[engine.cursorCol][engine.cursorRow];
        cell.height = 100000;
        cell.width = 1;
        cell.offsetX = 10;
        cell.offsetY = 0;
        cell.limit = 0;
        cell.count = 1;
        Field saveTask = GameBoard.class.getDeclaredField("saveTask");
        saveTask.setAccessible(true);
        Player click = ((MidiPlayer) saveTask.get(engine)).player;
        assertNotEquals(Player.STARTED, click.getState());

        Phone.press(Canvas.FIRE);
        Phone.await("the click", () -> click.getState() == Player.STARTED);
    }
}
