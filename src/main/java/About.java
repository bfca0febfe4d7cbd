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

About.java: Application About box.

***********************************************************************************************/

public class About extends JFrame implements ActionListener {

   About(String copyright, String email, String www, String ver, String app_name) {
      super("About");
      // Close about box
      addWindowListener( new WindowAdapter () {
         public void windowClosing(WindowEvent e) {
            dispose();
         }
      });
      JPanel panel = new JPanel();
      // Five equal rows hold four labels and the OK button, so adding a line means raising the row
      // count.
      panel.setLayout(new GridLayout(5, 1));
      // The leading space keeps each text off the left border.
      panel.add(new JLabel(" " + app_name + " " + ver));
      panel.add(new JLabel(" " + copyright));
      panel.add(new JLabel(" " + email));
      panel.add(new JLabel(" " + www));
      JButton ok = new JButton("OK");
      ok.addActionListener(this);
      panel.add(ok);
      add(panel);
      setResizable(false);
      setSize(480, 160);
      setLocationRelativeTo(null);
      setVisible(true);
   }


   // OK button
   public void actionPerformed(ActionEvent e) {
      dispose();
   }

}
