import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class LinkTest {

   // Presses key and returns the first whole line the phone then prints, within 2.5 s. The
   // phone's own System.out is a redirector: the emulator and the stand-ins print to the JVM's.
   private static String printedAfter(int key) throws Exception {
      Method setOut = System.class.getMethod("setOut", new Class[] { PrintStream.class });
      Object out = System.class.getField("out").get(null);
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      // With autoflush on, each println reaches the buffer at once.
      setOut.invoke(null, new Object[] { new PrintStream(printed, true) });
      try {
         Phone.press(key);
         // This waits up to 2.5 s, 50 steps of 50 ms, for a newline.
         for (int i = 0; i < 50 && printed.toString().indexOf('\n') < 0; i++) {
            Thread.sleep(50);
         }
      } finally {
         // The earlier stream is restored even when the press or the wait throws.
         setOut.invoke(null, new Object[] { out });
      }
      return printed.toString();
   }

   @Test
   public void aChosenGameLinkIsHandedToThePhone() throws Exception {
      Phone.mainMenu();
      Phone.choose(3);
      assertTrue(Phone.waitFor(21, 3000));
      while (LinkOpener.state != 1) {
         Thread.sleep(50);
      }
      Thread.sleep(500);
      String printed = printedAfter(-5);
      assertTrue(printed, printed.indexOf("http://localhost/games/bbrk") >= 0);
      Phone.press(-7);
      assertTrue(Phone.waitFor(5, 5000));
   }

   @Test
   public void recommendSendsOneSmsToTheChosenContact() throws Exception {
      System.setProperty("phonebook", "src/test/resources/phonebook.txt");
      Phone.mainMenu();
      assertTrue(LinkOpener.loaded);
      for (int i = 0; i < 3; i++) {
         Phone.press(-2);
      }
      Phone.press(-5);
      assertTrue(Phone.waitFor(21, 3000));
      while (LinkOpener.state != 1) {
         Thread.sleep(50);
      }
      Thread.sleep(500);
      // right through the pages to the first recommend page; a press during a page's slide is
      // not taken
      for (int i = 0; i < 12 && LinkOpener.screenId != 7; i++) {
         Phone.press(-4);
      }
      assertEquals(7, LinkOpener.screenId);
      Phone.press(-5);
      Phone.press(-5);
      assertEquals(9, LinkOpener.screenId);
      for (int i = 0; i < 100 && ContactSmsSender.state != 2; i++) {
         Thread.sleep(50);
      }
      assertEquals(2, ContactSmsSender.state);
      // row 0 is "type a number"; names upper-cased, accents folded, cut to 21; no name, no row
      assertEquals(5, ContactSmsSender.contactCount);
      assertEquals("ANNA BIANCHI", ContactSmsSender.contacts[1][0]);
      assertEquals("0612345", ContactSmsSender.contacts[1][1]);
      assertEquals("JeRoME MuLLER", ContactSmsSender.contacts[2][0]);
      assertEquals("MARIO ROSSI", ContactSmsSender.contacts[3][0]);
      assertEquals("QRSTUVWXYZ ABCDEFGHI.", ContactSmsSender.contacts[4][0]);
      Phone.press(-2);
      Phone.press(-2);
      Phone.press(-5);
      assertEquals(11, LinkOpener.screenId);
      // 53 and 49 are '5' and '1', the digits passed to buildSmsUrl below. 57 is '9', which left
      // removes.
      Phone.press(53);
      Phone.press(49);
      // a digit typed and deleted with left: left and right on the pages after send nothing more
      Phone.press(57);
      Phone.press(-3);
      String sent = printedAfter(-5);
      while (ContactSmsSender.state == 1) {
         Thread.sleep(50);
      }
      assertEquals(2, ContactSmsSender.state);
      // The URL is rebuilt from the same digits to compare it with the printed message.
      LinkOpener.buildSmsUrl("51");
      assertTrue(LinkOpener.smsUrl.startsWith(LinkOpener.getString(34) + "http://localhost/games/blst&SMSS="));
      assertEquals("SMS to 0049301234: " + LinkOpener.smsUrl + "\n", sent);
      // Right after sending must print nothing.
      assertEquals("", printedAfter(-4));

      LinkOpener.selectedItem = 0;
      // Row 0 with an empty number, sent again, must end in state 3.
      ContactSmsSender.contacts[0][1] = "";
      ContactSmsSender.state = 1;
      ContactSmsSender.sendRequested = true;
      while (ContactSmsSender.state == 1) {
         Thread.sleep(50);
      }
      assertEquals(3, ContactSmsSender.state);
      Phone.press(-7);
      Phone.press(-7);
      assertTrue(Phone.waitFor(5, 5000));
   }
}
