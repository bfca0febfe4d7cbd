/*
 * Drives the OTSvolume application through its real Swing window, clicking menu items and buttons
 * on the event thread and answering file choosers the way a user would. Each test starts from a
 * deleted ini and browsed.txt and ends by disposing every window, so results cannot leak between
 * tests. Helpers find menu items, buttons by text and showing windows by title, and poll for
 * results that arrive asynchronously. The view factor is checked through window sizes and through
 * the value saved to the ini file on exit.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/*****************************************************************************************************

Tests of the jobs of OTSvolume, run through a real window as a user clicks it. Surefire points
user.home at target/ and XDG_CONFIG_HOME and XDG_DATA_HOME at the stand-in browser for tests,
which appends each address it is given to browsed.txt.

***********************************************************************************************/

public class OTSvolumeTest {

   static File home = new File(System.getProperty("user.home"));
   /**
    * The application stores its view factor here as a decimal number, as the exit test reads it
    * back.
    */
   static File ini = new File(home, "Application Data/samplesoft/OTSVolumeChanger.ini");
   static File browsed = new File(System.getenv("XDG_DATA_HOME"), "browsed.txt");
   static String www = "http://www.samplesoft.example/yamaha/software/otsvolume";
   /**
    * Replaced by each start(); earlier windows are not disposed there.
    */
   OTSvolume win;

   @Before
   public void clean() {
      // Deleting an absent file only returns false, so a first run is fine.
      ini.delete();
      browsed.delete();
   }

   @After
   public void closeAll() throws Exception {
      // This also closes choosers, Help, About and Registration windows, so showing() counts start
      // at zero in the next test.
      SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
   }


   @Test
   public void startOpensAtIniViewFactor() throws Exception {
      start();
      // With no ini the window has its base size of 200 by 126.
      assertEquals(new Dimension(200, 126), win.getSize());
      win.dispose();
      Files.writeString(ini.toPath(), "1.5\n");
      start();
      // A factor of 1.5 scales both sides: 200 × 1.5 = 300 and 126 × 1.5 = 189.
      assertEquals(new Dimension(300, 189), win.getSize());
   }

   @Test
   public void openStyleFolderAsksSourceThenSave() throws Exception {
      start();
      AbstractButton convert = button(win, "Convert");
      assertFalse(convert.isEnabled());
      open(home, home);
      assertTrue(convert.isEnabled());
      // Cancelling the SOURCE folder leaves Convert disabled
      open(null, null);
      assertFalse(convert.isEnabled());
   }

   @Test
   public void convertWritesStylesWithScaledOtsVolumes() throws Exception {
      File src = new File(home, "styles/src"), save = new File(home, "styles/save");
      new File(src, "sub").mkdirs();
      save.mkdirs();
      // Output from earlier runs is removed so the listing below holds only this run's files.
      for (File f : save.listFiles()) f.delete();
      Files.write(new File(src, "a.sty").toPath(), style("SFF1", "SInt", 40, 100, 110));
      Files.write(new File(src, "b.sty").toPath(), style("SFF2", "SInt", 40, 100, 110));
      // no_sint lacks the SInt marker, short is 96 bytes instead of 103, sub/c lies in a subfolder
      // and text.txt is not a style; only a and b are expected in the save folder.
      Files.write(new File(src, "no_sint.sty").toPath(), style("SFF1", "SFF2", 40, 100, 110));
      Files.write(new File(src, "short.sty").toPath(), style("SFF1", "SInt", 33, 100, 110));
      Files.write(new File(src, "sub/c.sty").toPath(), style("SFF1", "SInt", 40, 100, 110));
      Files.writeString(new File(src, "text.txt").toPath(), "x".repeat(200));
      start();
      open(src, save);
      // Index 20 with Up, which is the default, raises 100 to 120, and 110 × 1.2 = 132 is held at
      // 127; the track's Channel Volume and OTSc channel 5 stay at 100.
      edt(() -> OTSvolume.perc.setSelectedIndex(20));
      edt(() -> button(win, "Convert").doClick());
      assertEquals("[a.sty, b.sty]", List.of(save.list()).stream().sorted().collect(Collectors.toList()).toString());
      assertArrayEquals(style("SFF1", "SInt", 40, 120, 127), Files.readAllBytes(new File(save, "a.sty").toPath()));
      assertArrayEquals(style("SFF2", "SInt", 40, 120, 127), Files.readAllBytes(new File(save, "b.sty").toPath()));
      edt(() -> button(win, "Down").doClick());
      edt(() -> OTSvolume.perc.setSelectedIndex(50));
      // Conversion reads the unchanged sources again, so Down 50 gives 100 → 50 and 110 → 55 and
      // overwrites a.sty.
      edt(() -> button(win, "Convert").doClick());
      assertArrayEquals(style("SFF1", "SInt", 40, 50, 55), Files.readAllBytes(new File(save, "a.sty").toPath()));
   }

   @Test
   public void upAndDownClearEachOther() throws Exception {
      start();
      edt(() -> button(win, "Down").doClick());
      assertTrue(OTSvolume.down.isSelected());
      assertFalse(OTSvolume.up.isSelected());
      edt(() -> button(win, "Up").doClick());
      assertTrue(OTSvolume.up.isSelected());
      assertFalse(OTSvolume.down.isSelected());
   }

   @Test
   public void viewMenuScalesByPowersOfStep() throws Exception {
      start();
      double step = step();
      String[] items = {"Normal", "Large", "XL", "XXL", "XXXL", "XXXXL"};
      // The shuffled order reaches each size from a different previous one, which shows that the
      // size depends only on the chosen item: item k gives step to the power k.
      for (int k : new int[] {5, 1, 3, 2, 4, 0}) {
         click("View", items[k]);
         // A one-pixel tolerance allows for rounding to whole pixels.
         assertEquals(items[k], 200 * Math.pow(step, k), win.getWidth(), 1.0);
         assertEquals(items[k], 126 * Math.pow(step, k), win.getHeight(), 1.0);
      }
   }

   @Test
   public void exitSavesViewFactorAndEnds() throws Exception {
      // System.exit becomes a SecurityException, so the test JVM survives; all other checks are
      // let through, and the manager is removed in the finally block.
      System.setSecurityManager(new SecurityManager() {
         public void checkPermission(Permission p) { }
         public void checkExit(int status) { throw new SecurityException("exit " + status); }
      });
      try {
         String[] views = {"Large", "XL", "XXL"};
         // Pass i uses view i+1 and exit route i (menu, button, then window close), so the ini
         // must then hold step to the power i+1.
         for (int i = 0; i < 3; i++) {
            start();
            click("View", views[i]);
            OTSvolume w = win;
            Runnable[] exits = {
               () -> menuItem("File", "Exit").doClick(),
               () -> button(w, "Exit").doClick(),
               () -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)) };
            try {
               edt(exits[i]);
               fail("no exit");
            } catch (SecurityException e) {
               assertEquals("exit 0", e.getMessage());
            }
            assertEquals(Math.pow(step(), i + 1), Double.parseDouble(Files.readString(ini.toPath())), 1e-9);
            // The blocked exit leaves the window open.
            w.dispose();
         }
      } finally {
         System.setSecurityManager(null);
      }
   }

   @Test
   public void onlineHelpReachesDefaultBrowser() throws Exception {
      start();
      click("Help", "Online Help");
      // The browser is launched asynchronously, so its log is polled.
      await(() -> browsed().contains(www + "/help.htm"));
   }

   @Test
   public void helpShowsReadmeOnceUntilClosed() throws Exception {
      start();
      click("Help", "Help");
      // The second click must not open a second window while the first is active.
      click("Help", "Help");
      assertEquals(1, showing("Help").size());
      Window help = showing("Help").get(0);
      String readme = new String(OTSvolume.class.getResourceAsStream("readme.txt").readAllBytes());
      assertEquals(readme, ((JTextArea) all(help).stream().filter(c -> c instanceof JTextArea).findFirst().get()).getText());
      assertTrue(Help.aktiv);
      edt(() -> help.dispatchEvent(new WindowEvent(help, WindowEvent.WINDOW_CLOSING)));
      assertFalse(Help.aktiv);
      assertEquals(0, showing("Help").size());
   }

   @Test
   public void helpWithoutFileOpensOnlineHelp() throws Exception {
      // A resource that does not exist forces the browser fallback.
      edt(() -> new Help("missing.txt", www + "/help.htm"));
      await(() -> browsed().contains(www + "/help.htm"));
      assertEquals(0, showing("Help").size());
      assertFalse(Help.aktiv);
   }

   @Test
   public void registrationOpensOnceAndClosesWithOk() throws Exception {
      start();
      click("Help", "Registration");
      // A second click while the box is open must not add another.
      click("Help", "Registration");
      assertEquals(1, showing("Registration").size());
      assertTrue(Regis.aktiv);
      edt(() -> button(showing("Registration").get(0), "OK").doClick());
      assertEquals(0, showing("Registration").size());
      assertFalse(Regis.aktiv);
   }

   @Test
   public void aboutShowsItsValuesAndClosesWithOk() throws Exception {
      start();
      click("Help", "About");
      Window about = showing("About").get(0);
      // All label texts are joined so each expected value only has to appear somewhere in them.
      String text = all(about).stream().filter(c -> c instanceof JLabel).map(c -> ((JLabel) c).getText()).collect(Collectors.joining("\n"));
      for (String s : new String[] {"OTS Volume Changer 1.6", "© 2011-2020 Sample Author", "info@samplesoft.example", www}) {
         assertTrue(text, text.contains(s));
      }
      edt(() -> button(about, "OK").doClick());
      assertFalse(about.isShowing());
   }


   // A style file: MIDI header, a track with two markers, a Channel Volume 100 on channel 1 and
   // End of Track, then an OTSc chunk with volumes v1 (channel 1), v2 (channel 2) and 100
   // (channel 5), then pad zero bytes
   static byte[] style(String marker1, String marker2, int pad, int v1, int v2) throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write("MThd".getBytes());
      // The 6 is the header's length.
      out.write(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 1, -32});
      out.write("MTrk".getBytes());
      // Track length 24 counts two 8-byte marker events plus 8 bytes for the volume and end
      // events, so both markers must be exactly four characters.
      out.write(new byte[] {0, 0, 0, 24, 0, -1, 6, 4});
      out.write(marker1.getBytes());
      out.write(new byte[] {0, -1, 6, 4});
      out.write(marker2.getBytes());
      out.write(new byte[] {0, -80, 7, 100, 0, -1, 47, 0});
      out.write("OTSc".getBytes());
      // Length 9 covers three 3-byte controller events; v1 and v2 are cast to bytes, so only 0 to
      // 127 are valid MIDI values.
      out.write(new byte[] {0, 0, 0, 9, -80, 7, (byte) v1, -79, 7, (byte) v2, -76, 7, 100});
      out.write(new byte[pad]);
      return out.toByteArray();
   }

   void start() throws Exception {
      edt(() -> win = new OTSvolume());
   }

   // Clicks File > Open Style Folder and answers the SOURCE and SAVE folder choosers; a null
   // folder cancels that chooser
   void open(File source, File save) throws Exception {
      // Clicked later rather than waited on, because the modal chooser blocks that click until it
      // is answered from this thread.
      SwingUtilities.invokeLater(() -> menuItem("File", "Open Style Folder").doClick());
      choose("Select SOURCE Folder", source);
      // After a cancelled SOURCE chooser no SAVE chooser is expected.
      if (source != null) choose("Select SAVE Folder", save);
      // The empty task runs only after the menu action has finished on the event thread.
      edt(() -> { });
   }

   void choose(String title, File folder) throws Exception {
      // Waits up to ten seconds for exactly one dialog with that title.
      await(() -> showing(title).size() == 1);
      JFileChooser fc = (JFileChooser) all(showing(title).get(0)).stream().filter(c -> c instanceof JFileChooser).findFirst().get();
      edt(() -> {
         if (folder == null) fc.cancelSelection();
         else {
            // An absolute path avoids resolution against the chooser's current folder.
            fc.setSelectedFile(folder.getAbsoluteFile());
            fc.approveSelection();
         }
      });
   }

   void click(String menu, String item) throws Exception {
      edt(() -> menuItem(menu, item).doClick());
   }

   JMenuItem menuItem(String menu, String item) {
      for (int i = 0; i < win.getJMenuBar().getMenuCount(); i++) {
         JMenu m = win.getJMenuBar().getMenu(i);
         for (int j = 0; j < m.getItemCount(); j++) {
            // Separators come back as null items and are skipped.
            if (m.getText().equals(menu) && m.getItem(j) != null && m.getItem(j).getText().equals(item)) return m.getItem(j);
         }
      }
      throw new AssertionError("no menu item " + menu + " > " + item);
   }

   static AbstractButton button(Container c, String text) {
      // The first match in depth-first order wins; if none exists, get() throws.
      return (AbstractButton) all(c).stream().filter(k -> k instanceof AbstractButton && ((AbstractButton) k).getText().equals(text)).findFirst().get();
   }

   /**
    * Collects nested components depth-first, so buttons and choosers inside panels and dialogs are
    * found.
    */
   static List<Component> all(Container c) {
      List<Component> list = new ArrayList<Component>();
      for (Component k : c.getComponents()) {
         list.add(k);
         if (k instanceof Container) list.addAll(all((Container) k));
      }
      return list;
   }

   static List<Window> showing(String title) {
      List<Window> list = new ArrayList<Window>();
      for (Window w : Window.getWindows()) {
         // Only frames and dialogs have titles; other windows get null and never match.
         String t = w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : null;
         if (w.isShowing() && title.equals(t)) list.add(w);
      }
      return list;
   }

   static double step() {
      Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
      // Fifth roots of the screen-to-base ratios keep the largest view, step to the power 5, on
      // screen, capped at 1.148; since 1.148 to the power 5 is about 1.994, the cap applies unless
      // the screen is under about 399 by 251 pixels.
      return Math.min(1.148, Math.min(Math.pow(d.width / 200.0, 0.2), Math.pow(d.height / 126.0, 0.2)));
   }

   static String browsed() {
      try {
         return Files.readString(browsed.toPath());
      } catch (Exception e) {
         // A missing file reads as empty, so await keeps polling.
         return "";
      }
   }

   static void await(BooleanSupplier done) throws Exception {
      // Polls up to 100 times at 100 ms, then asserts once more so a timeout fails the test.
      for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
      assertTrue(done.getAsBoolean());
   }

   // Runs on the event thread as a click does, and hands on what it throws
   static void edt(Runnable r) throws Exception {
      try {
         SwingUtilities.invokeAndWait(r);
      } catch (InvocationTargetException e) {
         // A Runnable can throw only unchecked exceptions, so the cause is a RuntimeException or
         // an Error, and assertion failures and the exit exception surface unchanged.
         if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
         throw (Error) e.getCause();
      }
   }

}
