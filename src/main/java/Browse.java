import java.awt.Desktop;
import java.net.URI;

/*****************************************************************************************************

Browse.java: To call a default browser online help file.

***********************************************************************************************/

public class Browse {

   Browse(String url) {
      // Opens the address in the system's default browser
      try {
         Desktop.getDesktop().browse(new URI(url));
      } catch (Exception e) { }
   }

}
