/*
 * Drives Realtor's main menu and settings form, checking how the chosen settings reach the
 * MIDlet's fields, the single saved record and a game opened from the menu. GameTest and SoundTest
 * reuse chooseSettings and savedRecord. restart reruns the MIDlet in the same emulator so that a
 * test can check what the next start reads from the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class MenuTest {

    /** Chooses the settings by their index in the form (difficulty, rival, sound), leaving those not given, and gives Ok. */
    static void chooseSettings(int... choices) throws Exception {
        // Entry 2 of the main menu opens the settings form. Its first three items are the
        // difficulty, rival and sound choice groups, set in that order from the arguments.
        Phone.select(2);
        Phone.await("the settings form", () -> Phone.current() instanceof Form);
        Form form = (Form) Phone.current();
        for (int i = 0; i < choices.length; i++)
            ((ChoiceGroup) form.get(i)).setSelectedIndex(choices[i], true);
        Phone.command("Ok");
        Phone.await("the main menu", () -> Phone.current() instanceof Realtor.MainMenu);
    }

    static String savedRecord() throws Exception {
        RecordStore store = Phone.midlet().getRecordStore();
        // Settings live in exactly one record, read back as a single UTF string.
        assertEquals(1, store.getNumRecords());
        byte[] data = store.enumerateRecords(null, null, false).nextRecord();
        return new DataInputStream(new ByteArrayInputStream(data)).readUTF();
    }

    /** Starts the MIDlet again in the same emulator, on the same record store, and waits until it reads its settings. */
    static Realtor restart() throws Exception {
        Realtor before = Phone.midlet();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Phone.await("a new start", () -> Phone.midlet() != before && Phone.midlet().p != null);
        Phone.leaveSplash(Phone.midlet());
        return Phone.midlet();
    }

    /** Saves high difficulty, the rival hidden and the sound off, makes the rival's delay 35, and opens this menu entry's game. */
    static GameBoard openGame(int entry) throws Exception {
        Phone.startToMenu();
        chooseSettings(2, 1, 1);
        // The delay is set after the settings have been saved, so the game opened next shows
        // whether it uses the live field rather than the record.
        Phone.midlet().bot_count = 35;
        return Phone.openGame(entry);
    }

    @Test
    public void continueOpensTheGameWithTheCurrentSettings() throws Exception {
        // Continue carries over bot_count 35, the hidden rival and sound off, and difficulty
        // choice 2 appears as level 0.
        GameBoard engine = openGame(0);
        assertEquals(0, engine.sound);
        assertEquals(35, engine.delayTicks);
        assertEquals(0, engine.showRival);
        assertEquals(0, engine.level);
    }

    @Test
    public void newGameResetsTheRivalAndHintsButKeepsTheSound() throws Exception {
        // New game puts the delay back to 50, shows the rival and sets level 2, while sound stays
        // off as chosen.
        GameBoard engine = openGame(1);
        assertEquals(0, engine.sound);
        assertEquals(50, engine.delayTicks);
        assertEquals(1, engine.showRival);
        assertEquals(2, engine.level);
    }

    @Test
    public void settingsMapTheChoicesSaveThemAndReturnToANewMenu() throws Exception {
        Realtor.MainMenu menu = Phone.startToMenu();
        Realtor realtor = Phone.midlet();
        // Difficulty choice 1 maps to podskazka 1 and choice 0 to 2, so the order runs in reverse;
        // for rival and sound, choice 1 gives 0 and choice 0 gives 1.
        chooseSettings(1, 1, 1);
        assertNotSame(menu, Phone.current());
        assertEquals(1, realtor.podskazka);
        assertEquals(0, realtor.showkomp);
        assertEquals(0, realtor.sound);
        assertEquals("050000001000", savedRecord());

        // Ok with nothing changed rewrites the same record.
        chooseSettings();
        assertEquals("an unchanged form keeps the settings", "050000001000", savedRecord());

        chooseSettings(0, 0, 0);
        assertEquals(2, realtor.podskazka);
        assertEquals(1, realtor.showkomp);
        assertEquals(1, realtor.sound);
        assertEquals("050001002001", savedRecord());
    }

    @Test
    public void theSplashReadsTheSavedSettingsAtTheNextStart() throws Exception {
        Phone.startToMenu();
        // bot_count is set before Ok so that the saved record carries 45 into the next start.
        Phone.midlet().bot_count = 45;
        chooseSettings(2, 1, 1);
        Realtor realtor = restart();
        assertEquals(45, realtor.bot_count);
        assertEquals(0, realtor.showkomp);
        assertEquals(0, realtor.podskazka);
        assertEquals(0, realtor.sound);

        RecordStore store = realtor.getRecordStore();
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // An eleven-character string replaces the only record. The next start does not take its
        // values and comes up with bot_count 50, the rival shown, podskazka 2 and sound on.
        new DataOutputStream(record).writeUTF("04500000000");
        store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), record.toByteArray(), 0, record.size());
        realtor = restart();
        assertEquals(50, realtor.bot_count);
        assertEquals(1, realtor.showkomp);
        assertEquals(2, realtor.podskazka);
        assertEquals(1, realtor.sound);
    }

    @Test
    public void helpAndAboutShowTheirTexts() throws Exception {
        Phone.startToMenu();
        // Entry 3 shows the help alert and entry 4 the about alert; OK on the help leads back to
        // the main menu.
        Phone.select(3);
        Phone.await("the help", () -> Phone.current() instanceof Alert);
        assertTrue(((Alert) Phone.current()).getString().startsWith("Движение курсора:"));
        Phone.command("OK");
        Phone.await("the main menu", () -> Phone.current() instanceof Realtor.MainMenu);
        Phone.select(4);
        Phone.await("the about text", () -> Phone.current() instanceof Alert);
        assertTrue(((Alert) Phone.current()).getString().startsWith("Copyright © 2007 Acme Soft."));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.startToMenu();
        Realtor realtor = Phone.midlet();
        // Entry 5 ends the MIDlet, seen when the emulator's current MIDlet is no longer this
        // instance.
        Phone.select(5);
        Phone.await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != realtor);
    }
}
