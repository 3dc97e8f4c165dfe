/*
 * Walks the main menu's entries with key presses: option toggles that are written to the save,
 * multi-tap name entry, help pages that wrap, the trophy browser's counter, and the about screen.
 * Each test starts at the main menu, and Phone.choose first moves the cursor to the top.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class MenuTest {

   // Main menu entries, with the "more games" entry shown.
   private static final int PLAY = 0, TROPHIES = 2, OPTIONS = 4, HELP = 5, ABOUT = 6;

   @Before
   public void mainMenu() throws Exception {
      Phone.mainMenu();
   }

   @Test
   public void optionsToggleHintsAndSaveThem() throws Exception {
      Phone.choose(OPTIONS);
      assertEquals(4, MenuScreen2.screenId);
      boolean hints = StoryScript.enabled;
      Phone.choose(2);
      assertEquals(!hints, StoryScript.enabled);
      // read back from the save
      StoryScript.enabled = hints;
      Achievements.load(0);
      assertEquals(!hints, StoryScript.enabled);
      boolean music = MusicPlayer.isEnabled();
      // Two ups from entry 2 reach entry 0, which toggles the music.
      Phone.press(-1);
      Phone.press(-1);
      Phone.press(-5);
      assertEquals(!music, MusicPlayer.isEnabled());
   }

   @Test
   public void nameEntryBuildsANameFromKeyPresses() throws Exception {
      Phone.choose(PLAY);
      assertEquals(6, MenuScreen2.screenId);
      Phone.press(-5);
      assertTrue(Phone.waitFor(15, 2000));
      // '2' twice gives b, then '6' once gives m, committed after its timeout
      Phone.press(50);
      Phone.press(50);
      Phone.press(54);
      // 1.5 s lets the pending 'm' commit after its timeout.
      Thread.sleep(1500);
      assertEquals("bm", NameEntry.text);
      Phone.press(-5);
      assertEquals(5, Navigator.currentScreen());
      assertEquals(10, MenuScreen2.screenId);
   }

   private static int page() throws Exception {
      java.lang.reflect.Field f = ListScreen.class.getDeclaredField("pageIndex");
      f.setAccessible(true);
      return f.getInt(null);
   }

   @Test
   public void helpPagesTurnAndWrap() throws Exception {
      Phone.choose(HELP);
      assertEquals(15, MenuScreen2.screenId);
      Phone.press(-5);
      assertTrue(Phone.waitFor(20, 2000));
      assertEquals(0, page());
      Phone.press(-4);
      assertEquals(1, page());
      // From page 1, two lefts reach page 0 and then wrap to 15, the last page.
      Phone.press(-3);
      Phone.press(-3);
      assertEquals(15, page());
      Phone.press(-7);
      assertEquals(5, Navigator.currentScreen());
   }

   @Test
   public void theTrophyBrowserCountsToFortyFourAfterALevel() throws Exception {
      Phone.level();
      Phone.mainMenu();
      Phone.choose(TROPHIES);
      assertTrue(Phone.waitFor(22, 2000));
      // The browser opens on 1 of 44; left wraps from the first to the last.
      assertEquals("1/44", LevelSelectScreen.levelCounterText);
      Phone.press(-3);
      Thread.sleep(500);
      assertEquals("44/44", LevelSelectScreen.levelCounterText);
      Phone.press(-7);
      assertTrue(Phone.waitFor(5, 2000));
   }

   @Test
   public void aboutOpensOverTheMenuAndGoesBack() throws Exception {
      Phone.choose(ABOUT);
      assertTrue(Phone.waitFor(7, 2000));
      Phone.press(-7);
      assertTrue(Phone.waitFor(5, 2000));
   }
}
