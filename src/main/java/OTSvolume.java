/*
 * Rescales the channel volume messages inside the OTSc chunk of every style file in a chosen
 * folder, and keeps the window's zoom level between runs. The user picks a percentage from 0 to 50
 * and a direction, then uses Open to choose a source folder and a save folder, which enables
 * Convert. Convert passes each regular file in the source folder to run, which loads the bytes,
 * checks the MIDI header and the style markers, scales the volume values and writes a file of the
 * same name to the save folder. Files that fail any check are skipped without a message. The View
 * menu calls resizeUI to scale fonts and sizes, and the zoom factor is written to an ini file in
 * the user's home folder when the program exits.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/*****************************************************************************************************

This is a Java application that changes the OTS volume of Yamaha style files.

If compiled and executed in Mac OS/X, Linux or Unix terminal:
javac -cp . OTSvolume.java
java -cp . OTSvolume

Source is broken into the following files:
OTSvolume.java: Main application.
About.java....: Application About box.
Regis.java: Registration box.
Help.java: Help window.
Browse.java: To call a default browser online help file.

***********************************************************************************************/

public class OTSvolume extends JFrame implements ActionListener {

   /**
    * These strings are handed to the About box; www is also the base of the help and new-version
    * links, and ver becomes the anchor of the new-version link.
    */
   private String copyright = "©" + " 2011-2020 Sample Author";
   private String email     = "info@samplesoft.example";
   private String www       = "http://www.samplesoft.example/yamaha/software/otsvolume";
   private String ver       = "1.6";
   private String app_name  = "OTS Volume Changer";

   /**
    * Used to join a chosen folder to its parent and to build each output path as saveDir + sep +
    * filename.
    */
   protected static String sep = System.getProperty("file.separator");
   /**
    * The parent is created before logDir because mkdir makes only one folder level and fails if
    * the parent is missing.
    */
   private static File logDir0 = new File(System.getProperty("user.home"), "Application Data");
   private static File logDir = new File(System.getProperty("user.home"), "Application Data" + sep + "samplesoft");
   protected static String  convertDir;
   protected static String  saveDir;
 
   /**
    * view is the zoom now applied and is the value save writes; view_ini is the value read back
    * from the ini file at start-up.
    */
   private double view     = 1.0;
   private double view_ini = 1.0;
   /**
    * step is the zoom ratio between two neighbouring View sizes, so View level n has zoom step^n.
    */
   private double step;
   /**
    * Lets the menu fonts scale only once per zoom change, because resizeUI calls itself for every
    * nested container.
    */
   private boolean set_once = false;
   /**
    * Screen size, used both to derive step and to centre the window after each resize.
    */
   Dimension d = Toolkit.getDefaultToolkit().getScreenSize();

   private JMenuBar bar;
   private JMenu filerMenu, viewMenu, helpMenu;
   private JMenuItem open, exit, w0, w1, w2, w3, w4, w5;
   private JMenuItem onlineHelp, help, tech_help, regis, about, checkNew;
   private JButton convert, close;
   /**
    * Item index equals the percentage, so run reads the percentage with getSelectedIndex.
    */
   static JComboBox<String> perc;
   static JCheckBox up, down;
   private JLabel lab;
   static int value;
   static double newValue;

   /**
    * The whole current file, edited in place by run; m_end is the offset just past the first
    * end-of-track event, and o_start/olen are where the OTSc chunk starts and how long it is,
    * header included.
    */
   private byte [] content;
   private int m_end, c_start, clen, o_start, olen;
   private String filename;

   OTSvolume() {
      super("OTS Volume Changer");
      // Close application
      addWindowListener( new WindowAdapter () {
         public void windowClosing(WindowEvent e) {
            save();
            System.exit(0);
         }
      });

      // Read the view size from the ini file if present
      try {
         // A missing ini file, an unreadable file or a first line that is not a number all end in
         // the empty catch, which leaves view_ini at 1.0.
         if (!logDir0.exists()) logDir0.mkdir();
         if (!logDir.exists()) logDir.mkdir();
         File initFile = new File(logDir, "OTSVolumeChanger.ini");
         BufferedReader buf= new BufferedReader(new FileReader(initFile.getAbsolutePath()));
         int row = 0;
         String record;
         while ((record = buf.readLine()) != null) {
            // Only the first line is used; any later lines are read and ignored.
            if (row == 0) view_ini = Double.parseDouble(record);
            row++;
         }
         buf.close(); buf = null;
      } catch (Exception e) { }

      // Menubar
      bar = new JMenuBar();
      setJMenuBar(bar);
      // Menu File
      filerMenu = new JMenu("File");
      open = new JMenuItem("Open Style Folder");
      open.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, ActionEvent.CTRL_MASK));
      open.addActionListener(this);
      filerMenu.add(open);
      filerMenu.addSeparator();
      exit = new JMenuItem("Exit");
      exit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.CTRL_MASK));
      exit.addActionListener(this);
      filerMenu.add(exit);
      bar.add(filerMenu);
      // Menu view
      viewMenu = new JMenu("View");
      w0 = new JMenuItem("Normal");
      w0.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_0, ActionEvent.CTRL_MASK));
      w0.addActionListener(this);
      viewMenu.add(w0);
      w1 = new JMenuItem("Large");
      w1.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, ActionEvent.CTRL_MASK));
      w1.addActionListener(this);
      viewMenu.add(w1);
      w2 = new JMenuItem("XL");
      w2.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, ActionEvent.CTRL_MASK));
      w2.addActionListener(this);
      viewMenu.add(w2);
      w3 = new JMenuItem("XXL");
      w3.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3, ActionEvent.CTRL_MASK));
      w3.addActionListener(this);
      viewMenu.add(w3);
      w4 = new JMenuItem("XXXL");
      w4.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_4, ActionEvent.CTRL_MASK));
      w4.addActionListener(this);
      viewMenu.add(w4);
      w5 = new JMenuItem("XXXXL");
      w5.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_5, ActionEvent.CTRL_MASK));
      w5.addActionListener(this);
      viewMenu.add(w5);
      bar.add(viewMenu);
      // Menu help
      helpMenu = new JMenu("Help");
      onlineHelp = new JMenuItem("Online Help");
      onlineHelp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, ActionEvent.CTRL_MASK));
      onlineHelp.addActionListener(this);
      helpMenu.add(onlineHelp);
      help = new JMenuItem("Help");
      help.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, ActionEvent.CTRL_MASK));
      help.addActionListener(this);
      helpMenu.add(help);
      tech_help = new JMenuItem("Technical Help");
      tech_help.addActionListener(this);
      helpMenu.add(tech_help);
      helpMenu.addSeparator();
      checkNew = new JMenuItem("Check for new Version");
      checkNew.addActionListener(this);
      helpMenu.add(checkNew);
      regis = new JMenuItem("Registration");
      regis.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK));
      regis.addActionListener(this);
      helpMenu.add(regis);
      about = new JMenuItem("About");
      about.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, ActionEvent.CTRL_MASK));
      about.addActionListener(this);
      helpMenu.add(about);
      bar.add(helpMenu);
      // Dialog Box
      JPanel panel = new JPanel();
      panel.setLayout(new GridLayout(3, 2));
      lab = new JLabel("Change Volume");
      panel.add(lab);
      perc = new JComboBox<String>();
      // Adds 51 items, covering 0 % to 50 %.
      for (int i = 0; i < 51; i++) perc.addItem(i + " %");
      panel.add(perc);
      up = new JCheckBox("Up");
      up.setSelected(true);
      up.addActionListener(this);
      panel.add(up);
      down = new JCheckBox("Down");
      down.addActionListener(this);
      panel.add(down);
      convert = new JButton("Convert");
      // Stays disabled until Open has set both convertDir and saveDir.
      convert.setEnabled(false);
      convert.addActionListener(this);
      panel.add(convert);
      close = new JButton("Exit");
      close.addActionListener(this);
      panel.add(close);
      add(panel);
      // Set up the window
      setResizable(false);
      // This 200 by 126 size is the base from which step is computed, so step has to be worked out
      // before resizeUI changes the size.
      setSize(200, 126);
      setIconImage(Toolkit.getDefaultToolkit().getImage("icon.gif"));
      // Setting view size
      double dx = Math.pow(d.width/(double)getWidth(),0.2);
      double dy = Math.pow(d.height/(double)getHeight(),0.2);
      if (dx > dy) step = dy; else step = dx;
      // In the 1920 by 1080 example, the value 1.537 is capped here to 1.148.
      if (step > 1.148) step = 1.148;
      // view starts at 1.0, so after this call view equals the saved zoom.
      resizeUI(view_ini, this);
      setVisible(true);
   }

 
   public static void main( String args[] ) {
      new OTSvolume();
   }


   // Resize window and font
   public void resizeUI(double x, Container container) {
      // x is relative to the current zoom, not absolute, and sizes are rounded to the nearest
      // integer at each call. With view at 1.21, a call with x = 0.909 brings view to 1.1.
      Font font = null;
   
      if (!set_once) {
         view = view * x;
         for (int i = 0; i < bar.getMenuCount(); i++) {
            JMenu menu = bar.getMenu(i);
            for (int j = 0; j < menu.getMenuComponentCount(); j++) {
               JMenuItem item = menu.getItem(j);
               // For a separator, JMenu.getItem returns null, so the exception skips it and font
               // keeps the last item's font.
               try {
                  font = item.getFont();
                  int size  = font.getSize();
                  int style = font.getStyle();
                  font = new Font(null, style, (int) (x*size + 0.5));
                  item.setFont(font);
               } catch (Exception e) { }
            }
         }
         // The menus and the dialog widgets all get the font of the last scaled menu item, not a
         // scaled copy of their own font.
         filerMenu.setFont(font);
         viewMenu.setFont(font);
         helpMenu.setFont(font);
         lab.setFont(font);
         perc.setFont(font);
         up.setFont(font);
         down.setFont(font);
         convert.setFont(font);
         close.setFont(font);
         set_once = true;
      }
  
      // Scales this container and then every child; child containers go through the same method,
      // and only leaf components get new fonts here.
      Component component[] = container.getComponents();
      Dimension paneSize = container.getSize();
      paneSize.height = (int) (x*paneSize.height + 0.5);
      paneSize.width  = (int) (x*paneSize.width + 0.5);
      container.setSize(paneSize);

      for (int i = 0; i < component.length; i++) {
         if (component[i] instanceof Container) resizeUI(x, (Container) component[i]);
         else {
            Dimension cSize = component[i].getSize();
            cSize.height = (int) (x*cSize.height + 0.5);
            cSize.width  = (int) (x*cSize.width + 0.5);
            component[i].setSize(cSize);
 
            Font cFont = component[i].getFont();
            int size  = cFont.getSize();
            int style = cFont.getStyle();
            Font myFont = new Font(null, style, (int) (x*size + 0.5));
            component[i].setFont(myFont);
         }
      }
      // Centres the window on the screen again after it has been resized.
      setLocation(d.width/2-getWidth()/2, d.height/2-getHeight()/2);
   }


   // Saving ini file
   private void save() {
      // Overwrites the ini file with the current zoom as text; any write error is ignored, and the
      // program still exits.
      try {
         File file = new File(logDir, "OTSVolumeChanger.ini");
         BufferedWriter out = new BufferedWriter(new FileWriter(file.getAbsolutePath(), false));
         out.write(""+view);
         out.close(); out = null;
      } catch (IOException ioe) { }
   }


   // Performing menu actions
   public void actionPerformed(ActionEvent e) {
      // Exit from file menu
      if (e.getSource() == exit) {
         save();
         System.exit(0);
      }
      // Exit from dialog box
      else if (e.getSource() == close) {
         save();
         System.exit(0);
      }

      // Set Volume Up or Down
      else if (e.getSource() == up) {
         // Selecting either box clears the other. Clicking a selected box leaves both boxes
         // cleared, and run then treats that as Down, because it checks only up.isSelected.
         if (up.isSelected()) down.setSelected(false);
         else if (down.isSelected()) up.setSelected(false);
      }
      else if (e.getSource() == down) {
         if (down.isSelected()) up.setSelected(false);
         else if (up.isSelected()) down.setSelected(false);
      }

      // View menu w0
      else if (e.getSource() == w0) {
         set_once = false;
         // Dividing by view makes the new zoom absolute: view * x ends up equal to 1 here and to
         // step^n for the sizes below.
         resizeUI(1/view, this);
      }
      // View menu w1
      else if (e.getSource() == w1) {
         set_once = false;
         // With step 1.1 and view 1.21 (XL), x is 1.1/1.21 ≈ 0.909, and view ends at 1.1.
         resizeUI(step/view, this);
      }
      // View menu w2
      else if (e.getSource() == w2) {
         set_once = false;
         resizeUI(step*step/view, this);
      }
      // View menu w3
      else if (e.getSource() == w3) {
         set_once = false;
         resizeUI(step*step*step/view, this);
      }
      // View menu w4
      else if (e.getSource() == w4) {
         set_once = false;
         resizeUI(step*step*step*step/view, this);
      }
      // View menu w5
      else if (e.getSource() == w5) {
         set_once = false;
         resizeUI(step*step*step*step*step/view, this);
      }
      // Help menu, online help
      else if (e.getSource() == onlineHelp) new Browse(www + "/help.htm");
      // Help menu, new version available?
      else if (e.getSource() == checkNew) new Browse(www + "/index.htm#" + ver);
      // Help menu, help
      else if (e.getSource() == help) {
         // Help.aktiv stops a second help window from opening while one is already shown.
         if (Help.aktiv == false) new Help("readme.txt", www + "/help.htm");
      }
      // Help menu, technical help
      else if (e.getSource() == tech_help) new Browse("http://www.samplesoft.example/yamaha/articles/software_5.htm");
      // Help menu, registration
      else if (e.getSource() == regis) {
         if (Regis.aktiv == false) new Regis();
      }
      // Help menu, about
      else if (e.getSource() == about) new About(copyright, email, www, ver, app_name);

      else if (e.getSource() == open) {
         convert.setEnabled(false);
         convertDir = "";
         saveDir = "";
         // Both fields are cleared and Convert is disabled first, so cancelling either dialog
         // leaves Convert off.
         JFileChooser fd = new JFileChooser("");
         fd.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
         fd.setDialogTitle("Select SOURCE Folder");
         int returnVal = fd.showOpenDialog(new JFrame());
         if (returnVal == JFileChooser.APPROVE_OPTION) {
            // The path is built from the parent folder plus the chosen name; a separator is added
            // unless the parent already ends with one, as a root folder does.
            if (fd.getCurrentDirectory().toString().endsWith(sep))
            convertDir = fd.getCurrentDirectory()+fd.getSelectedFile().getName();
            else convertDir = fd.getCurrentDirectory()+sep+fd.getSelectedFile().getName();
            fd = new JFileChooser("");
            fd.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fd.setDialogTitle("Select SAVE Folder");
            returnVal = fd.showOpenDialog(new JFrame());
            if (returnVal == JFileChooser.APPROVE_OPTION) {
               if (fd.getCurrentDirectory().toString().endsWith(sep))
               saveDir = fd.getCurrentDirectory()+fd.getSelectedFile().getName();
               else saveDir = fd.getCurrentDirectory()+sep+fd.getSelectedFile().getName();
               // Convert is enabled only when both dialogs were approved.
               if (convertDir.length() > 0 && saveDir.length() > 0) convert.setEnabled(true);
            }
         }
      }
      else if (e.getSource() == convert) {
         String file0 = "";
         File dir1 = new File(convertDir);
         // Only regular files are processed; subfolders are not searched.
         File[] dirlist = dir1.listFiles();
         for (int i = 0; i < dirlist.length; i++) {
            if (dirlist[i].isFile()) {
               run(dirlist[i].getAbsolutePath());
            }
         }
      }

   }


   /**
    * Each validation step returns without writing anything, so only files that pass every check
    * reach the save folder. The fields content, m_end, o_start and olen are overwritten on each
    * call.
    */
   private void run(String name) {

      File file = new File(name);
      // The array is sized from the file length before reading, and bytes are then read one at a
      // time into it.
      content = new byte[(int) file.length()];
 
      filename = file.getName();

      try {
         FileInputStream instream = new FileInputStream(file);
         boolean readall = false;
         int j = 0;
         while (!readall) {
            int s = instream.read();
            if (s == -1) { readall = true; break; }
            content[j] = (byte) s;
            // The first four bytes must be the ASCII MIDI header "MThd"; otherwise reading stops
            // at once.
            if (j == 0 && content[j] != 77) { instream.close(); return; }
            if (j == 1 && content[j] != 84) { instream.close(); return; }
            if (j == 2 && content[j] != 104) { instream.close(); return; }
            if (j == 3 && content[j] != 100) { instream.close(); return; }
            j++;
         }
         instream.close();
         instream = null;
      } catch (IOException e) { return; }

      // Files shorter than 100 bytes, including empty ones, are skipped.
      if (content.length < 100) return;
      m_end = 0;
      int cont_length = 0;
      boolean ok_midi = false;
      boolean ok_norm = false;

      // Testing if file is MIDI
      if (content[0] == 77 && content[1] == 84 && content[2] == 104 && content[3] == 100) ok_midi = true;
      if (!ok_midi) return;

      // Finding MIDI end
      for (int i = 0; i < content.length-30; i++) {
         // FF 2F 00 is the standard MIDI end-of-track meta event. The first one found ends the
         // MIDI part, and m_end points to the byte after it.
         if (content[i] == -1 && content[i+1] == 47 && content[i+2] == 0)  {
            m_end = i+3;
            ok_norm = true;
            break;
         }
      }
      if (!ok_norm) return;

      // CASM
      int ii = 0;
      c_start = 0;
      clen = 0;
      ok_norm = false;
      // CASM is searched only after m_end, while OTSc below is searched from offset 0.
      for (ii = m_end; ii < content.length-3; ii++) {
         // CASM1
         if (content[ii] == 67 && content[ii+1] == 65 && content[ii+2] == 83 && content[ii+3] == 77) {
            c_start = ii;
            ok_norm = true;
            // Same two-byte length rule as the OTSc chunk. c_start and clen are stored but not
            // read later.
            if (content[c_start+6] >= 0) cont_length = content[c_start+6];
            else cont_length = 256 + content[c_start+6];
            if (content[c_start+7] >= 0) cont_length = cont_length * 256 + content[c_start+7];
            else cont_length = cont_length * 256 + 256 + content[c_start+7];
            cont_length = cont_length + 8;
            clen = cont_length;
            break;
         }
      }

      // OTS
      ok_norm = false;
      o_start = 0;
      olen = 0;
      cont_length = 0;
      for (ii = 0; ii < content.length-3; ii++) {
         // OTS
         if (content[ii] == 79 && content[ii+1] == 84 && content[ii+2] == 83 && content[ii+3] == 99) {
            o_start = ii;
            ok_norm = true;
            // Bytes 6 and 7 after the chunk start are read as an unsigned big-endian count, and 8
            // is added for the header. For bytes 0x01 and 0xE0, the byte -32 becomes 224, so the
            // count is 1*256+224 = 480 and olen is 488.
            if (content[o_start+6] >= 0) cont_length = content[o_start+6];
            else cont_length = 256 + content[o_start+6];
            if (content[o_start+7] >= 0) cont_length = cont_length * 256 + content[o_start+7];
            else cont_length = cont_length * 256 + 256 + content[o_start+7];
            cont_length = cont_length + 8;
            olen = cont_length;
            break;
         }
      }
      if (!ok_norm)  return;


      // SFF1 style marker
      boolean presence = false;
      // FF 06 04 is a MIDI marker meta event with four text bytes. These three scans look, within
      // the MIDI part only, for the texts SFF1, SFF2 and SInt.
      for (int i = 0; i < m_end-10; i++) {
         if (content[i] == -1 && content[i+1] == 6 && content[i+2] == 4
         && content[i+3] == 83 && content[i+4] == 70 && content[i+5] == 70 && content[i+6] == 49) {
            presence = true;
         }
      }
      // SFF2 style marker
      boolean presence2 = false;
      for (int i = 0; i < m_end-10; i++) {
         if (content[i] == -1 && content[i+1] == 6 && content[i+2] == 4
         && content[i+3] == 83 && content[i+4] == 70 && content[i+5] == 70 && content[i+6] == 50) {
            presence2 = true;
         }
      }
      // SInt marker
      boolean presence3 = false;
      for (int i = 0; i < m_end-10; i++) {
         if (content[i] == -1 && content[i+1] == 6 && content[i+2] == 4
         && content[i+3] == 83 && content[i+4] == 73 && content[i+5] == 110 && content[i+6] == 116) {
            presence3 = true;
         }
      }
      // A file must carry SFF1 or SFF2, and also SInt, to be converted.
      if (!presence && !presence2) return;
      if (!presence3) return;

   
      // Setting new Volume level
      if (up.isSelected()) value = 100 + perc.getSelectedIndex();
      else value = 100 - perc.getSelectedIndex();
      // Scans the whole OTSc chunk for control-change status bytes B0 to B3 (signed -80 to -77)
      // followed by controller 7, the MIDI channel volume, and rewrites the next byte.
      for (int i = o_start; i < o_start+olen; i++) {
         if (content[i] >= -80 && content[i] < -76 && content[i+1] == 7) {
            // The arithmetic is integer before it is stored in the double. With Up 20 %, value is
            // 120: 100 becomes 120, and 110 becomes 132, which is clamped to 127. With Down 20 %,
            // 101 becomes 8080/100 = 80.
            newValue = content[i+2] * value/100;
            if (newValue >= 127) newValue = 127;
            content[i+2] = (byte) newValue;
         }
      }

      try {
         // The output takes the source file's name and overwrites any file of that name in the
         // save folder. A failure shows one dialog for that file, and the loop in actionPerformed
         // goes on to the next file.
         FileOutputStream outstream = new FileOutputStream(saveDir+sep+filename, false);
         outstream.write(content);
         outstream.close(); outstream = null;
      } catch (Exception e) {
         JOptionPane.showMessageDialog(this, "Cannot save " + filename + ": " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      }

   }

}
