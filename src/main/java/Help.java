/*
 * Builds a read-only, scrollable Help window from a text resource read line by line from the class
 * path. If the resource cannot be read, the constructor passes the address to Browse for the
 * default browser and returns without showing a window. The static aktiv flag is set only once the
 * text has loaded and is cleared when the window is closed, so other code can see whether a Help
 * window is open.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/*****************************************************************************************************

Help.java: Help window.

***********************************************************************************************/

public class Help extends JFrame {

   static boolean aktiv = false;

   Help(String file, String url) {
      super("Help");
      JTextArea text = new JTextArea();
      // Read the help file from the class path; without it the online help is opened instead
      try {
         // A missing resource gives a null stream, and wrapping it fails at once, so the catch
         // below opens the online help instead.
         BufferedReader buf = new BufferedReader(new InputStreamReader(Help.class.getResourceAsStream(file)));
         String record;
         while ((record = buf.readLine()) != null) text.append(record + "\n");
         buf.close(); buf = null;
      } catch (Exception e) {
         new Browse(url);
         return;
      }
      // This is set only after a successful load, so a fallback to the browser leaves it false.
      aktiv = true;
      // Close help window
      addWindowListener( new WindowAdapter () {
         public void windowClosing(WindowEvent e) {
            aktiv = false;
            dispose();
         }
      });
      text.setEditable(false);
      // Appending moves the caret to the end, so it is set back so the scroll pane opens at the
      // first line.
      text.setCaretPosition(0);
      add(new JScrollPane(text));
      setSize(560, 420);
      setLocationRelativeTo(null);
      setVisible(true);
   }

}
