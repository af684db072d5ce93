/*
 * Starts the editor through RdeApplet with a host stub that gives the HTTP port and secure=false,
 * then checks the address shown, the loaded tables and the save dialog.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import com.zentevo.rdelite.RdeApplet;
import com.zentevo.rdelite.RdeLite;

// The applet start, on the host of its document base
public class AppletTest extends EditorFixture
{

    @Test
    public void appletOpensTheDocumentHostWithoutSaveAs() throws Exception
    {
        RdeApplet applet = new RdeApplet();
        applet.setStub(new AppletHost(new String[] {System.getProperty("rde.httpPort"), "secure=false"}));
        applet.init();
        // init adds the editor as the applet's only component.
        RdeLite rde = (RdeLite)applet.getComponent(0);
        assertEquals("127.0.0.1:namespace.zip", text(rde, rde.find("tcpAddress")));
        assertEquals("Pumps", text(rde, rde.getItem(rde.tableList, 1)));
        // The applet build has no saveAs component, yet the save dialog still opens.
        assertNull(rde.find("saveAs"));
        rde.showSaveDialog();
        assertNotNull(rde.find("saveDialog"));
    }
}
