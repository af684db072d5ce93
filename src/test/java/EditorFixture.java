/*
 * Starts a Device server once per test class on two free ports, serving folder over HTTP and
 * Modbus, and publishes both ports as the system properties that the URL wrapper and TypeHelper
 * read. Before each test, folder gets a fresh namespace.zip holding NAMESPACE. The static helpers
 * start an editor on the "Pumps" table, select list items, read texts, and press Enter in a field
 * through Thinlet's event handling.
 */
import java.awt.AWTEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import com.zentevo.rdelite.RdeLite;

import thinlet.Thinlet;

// Runs the Device stand-in on free ports; before each test its folder holds a namespace of one table, "Pumps"
public abstract class EditorFixture
{

    /**
     * One table "Pumps" with rate 500, six columns and three rows: p1 holdingRegister, p2 coil,
     * and p3 inputRegister marked read only. No row has a value tag, so the value cells read "".
     */
    static final String NAMESPACE = "<definitions><table><column>name</column><column>type</column><column>address</column>"
        + "<column>unitId</column><column>readOnly</column><column>value</column><name>Pumps</name><rate>500</rate>"
        + "<data><name>p1</name><type>holdingRegister</type><address>3</address><unitId>1</unitId><readOnly>false</readOnly></data>"
        + "<data><name>p2</name><type>coil</type><address>4</address><unitId>1</unitId><readOnly>false</readOnly></data>"
        + "<data><name>p3</name><type>inputRegister</type><address>5</address><unitId>1</unitId><readOnly>true</readOnly></data>"
        + "</table></definitions>";
    /**
     * The directory given to Device; writeNamespace puts namespace.zip here, and EditorTest
     * deletes it.
     */
    static File folder;
    static Device device;

    @BeforeClass
    public static void startDevice() throws Exception
    {
        folder = Files.createTempDirectory("device").toFile();
        int httpPort = freePort();
        int modbusPort = freePort();
        // The ports are set before any editor is built, because the HTTP and Modbus code read
        // these properties when they connect.
        System.setProperty("rde.httpPort", String.valueOf(httpPort));
        System.setProperty("rde.modbusPort", String.valueOf(modbusPort));
        device = new Device(folder, httpPort, modbusPort);
    }

    @AfterClass
    public static void stopDevice()
    {
        device.close();
    }

    @Before
    public void writeNamespace() throws Exception
    {
        // Rewritten before every test, so saves, renames and deletions from one test do not reach
        // the next.
        try(ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "namespace.zip"))))
        {
            zip.putNextEntry(new ZipEntry("namespace.xml"));
            zip.write(NAMESPACE.getBytes());
        }
    }

    static int freePort() throws Exception
    {
        // Port 0 lets the system choose a free port, whose number is returned after the socket is
        // closed.
        try(ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    static RdeLite startOnPumps()
    {
        return startOnPumps(false);
    }

    // The application as main starts it, without the frame, showing the "Pumps" table
    static RdeLite startOnPumps(boolean secure)
    {
        RdeLite rde = new RdeLite();
        rde.start(secure);
        // select only changes the "selected" flags and fires no action, so tableSelected is called
        // by hand afterwards.
        select(rde, rde.tableList, 1);
        rde.tableSelected();
        return rde;
    }

    static void select(RdeLite rde, Object list, int index)
    {
        // Exactly the item at index ends up selected; an index outside the list clears every item.
        for(int n = 0; n < rde.getCount(list); n++)
            rde.setBoolean(rde.getItem(list, n), "selected", n == index);
    }

    // Presses Enter in a text field, as the user does; AWT gives no events to a component that isn't shown
    static void enter(RdeLite rde, Object field)
    {
        try
        {
            // processEvent is declared on Thinlet without public access, so reflection and
            // setAccessible are needed to call it.
            Method processEvent = Thinlet.class.getDeclaredMethod("processEvent", AWTEvent.class);
            processEvent.setAccessible(true);
            // The focus-gained event comes first, so that the editor acts as focused before the
            // field takes focus and receives the Enter key.
            processEvent.invoke(rde, new FocusEvent(rde, FocusEvent.FOCUS_GAINED));
            rde.requestFocus(field);
            processEvent.invoke(rde, new KeyEvent(rde, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
        }
        catch(ReflectiveOperationException exception)
        {
            throw new IllegalStateException(exception);
        }
    }

    static String text(RdeLite rde, Object component)
    {
        return rde.getString(component, "text");
    }

    static String status(RdeLite rde)
    {
        return text(rde, rde.find("message"));
    }

    static String dialogMessage(RdeLite rde)
    {
        Object body = rde.find("messageBody");
        // Returns null when no message dialog is shown.
        return body == null ? null : text(rde, body);
    }

    static String cell(RdeLite rde, int row, int column)
    {
        // Reads column of row through the row item and then its cell item.
        return text(rde, rde.getItem(rde.getItem(rde.rowList, row), column));
    }
}
