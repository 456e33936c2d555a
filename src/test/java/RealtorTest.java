/*
 * Checks that key presses lead from the splash through the logo screen to a six-entry main menu,
 * opening with continue and ending with exit.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RealtorTest {

    @Test
    public void keysLeadFromTheSplashThroughTheLogoToTheMainMenu() throws Exception {
        Realtor.MainMenu menu = Phone.startToMenu();
        assertEquals(6, menu.size());
        assertEquals("  Продолжить игру", menu.getString(0));
        assertEquals("  Выход", menu.getString(5));
    }
}
