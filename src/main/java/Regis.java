/*
 * Shows a small fixed-size Registration window with three lines of instructions and an OK button.
 * The static aktiv flag is true from construction until close() runs. Both OK and the window's
 * close box go through close(), so other code can check the flag to tell whether a Registration
 * box is open.
 */
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/*****************************************************************************************************

Regis.java: Registration box.

***********************************************************************************************/

public class Regis extends JFrame implements ActionListener {

   /**
    * Shared by all instances; the flag reads false before the first box is built and again after
    * any box closes.
    */
   static boolean aktiv = false;

   Regis() {
      super("Registration");
      aktiv = true;
      // Close registration box
      addWindowListener( new WindowAdapter () {
         public void windowClosing(WindowEvent e) {
            close();
         }
      });
      JPanel panel = new JPanel();
      // Four rows give three text lines and the button.
      panel.setLayout(new GridLayout(4, 1));
      panel.add(new JLabel(" To register, send an e-mail with your name to"));
      panel.add(new JLabel(" info@samplesoft.example"));
      panel.add(new JLabel(" and you will get an answer with the details."));
      JButton ok = new JButton("OK");
      ok.addActionListener(this);
      panel.add(ok);
      add(panel);
      setResizable(false);
      setSize(360, 140);
      setLocationRelativeTo(null);
      setVisible(true);
   }


   /**
    * Both close routes go through here so the flag and the window can never disagree.
    */
   private void close() {
      aktiv = false;
      dispose();
   }


   // OK button
   public void actionPerformed(ActionEvent e) {
      close();
   }

}
