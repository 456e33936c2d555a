import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Starts Realtor in MicroEmulator headless and drives it as the phone does: keys, list selection and commands. */
public final class Phone {

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Polls until the condition holds, failing after a generous limit. */
    public static void await(String what, Condition condition) throws Exception {
        // Polls every 20 ms for at most 60 seconds.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Starts the MIDlet and waits for its painted splash. */
    public static Realtor start() throws Exception {
        // --usesystemclassloader loads Realtor through the tests' own class loader, so the casts
        // to Realtor and GameBoard and the direct field access work.
        Headless.main(new String[] {"--usesystemclassloader", "Realtor"});
        await("the splash", () -> MIDletBridge.getCurrentMIDlet() instanceof Realtor && midlet().p != null);
        return midlet();
    }

    /** Presses a key on the painted splash, which has read the settings by then, and waits for the logo screen. */
    public static void leaveSplash(Realtor realtor) throws Exception {
        key(35);
        await("the logo screen", () -> current() == realtor.getLogoScreen());
    }

    /** Starts the MIDlet and presses a key on the splash and on the logo screen. */
    public static Realtor.MainMenu startToMenu() throws Exception {
        leaveSplash(start());
        key(35);
        await("the main menu", () -> current() instanceof Realtor.MainMenu);
        return (Realtor.MainMenu) current();
    }

    /** Opens the game from this entry of the main menu, and gives its engine. */
    public static GameBoard openGame(int entry) throws Exception {
        select(entry);
        await("the game canvas", () -> current() instanceof Canvas);
        // getField finds only a public field, declared or inherited.
        Field field = current().getClass().getField("engine");
        field.setAccessible(true);
        return (GameBoard) field.get(current());
    }

    /** Starts the MIDlet, opens a new game and waits until its loading ends in play. */
    public static GameBoard startGame() throws Exception {
        startToMenu();
        GameBoard engine = openGame(1);
        // loadProgress at 100 together with state 0 means play has begun.
        await("play", () -> engine.loadProgress == 100 && engine.state == 0);
        return engine;
    }

    /** Presses the key that the canvas on screen maps to this game action. */
    public static void press(int gameAction) throws Exception {
        // The canvas maps the action to the emulated device's key code, so the tests do not depend
        // on its keymap.
        key(((Canvas) current()).getKeyCode(gameAction));
    }

    public static Realtor midlet() {
        return (Realtor) MIDletBridge.getCurrentMIDlet();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases a key, and waits until the display has handled both. */
    public static void key(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        // This runnable is queued after both key events, so once it runs they have been handled.
        // The wait is bounded at 60 seconds.
        CountDownLatch handled = new CountDownLatch(1);
        display().getDisplay().callSerially(handled::countDown);
        if (!handled.await(60, TimeUnit.SECONDS)) {
            throw new AssertionError("timed out waiting for the key to be handled");
        }
    }

    /** Chooses an entry of the list on screen. */
    public static void select(int index) {
        List list = (List) current();
        list.setSelectedIndex(index, true);
        // A List reports a choice only through SELECT_COMMAND to its listener; setting the index
        // alone does not.
        display().commandAction(List.SELECT_COMMAND, list);
    }

    /** Gives the command with this label on the screen shown, as its soft key does. */
    public static void command(String label) {
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command command = ((CommandUI) commands.elementAt(i)).getCommand();
            // The label must match exactly; the first command with it is given.
            if (command.getLabel().equals(label)) {
                display().commandAction(command, current());
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }
}
