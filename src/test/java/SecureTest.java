/*
 * Tests secure mode against the fixture's Device: a test sets holding, input and coil values in
 * device.image, starts the editor with startOnPumps(true), and awaits the refreshed text in value
 * column 5. Writes go through the edit panel and execUpdate, then are read back from the same
 * image, and read-only rows and an unreachable slave must produce status messages.
 */
import static org.junit.Assert.*;

import java.awt.EventQueue;

import org.junit.Test;

import com.ghgande.j2mod.modbus.procimg.SimpleDigitalOut;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.zentevo.rdelite.RdeLite;

// Secure mode reads the shown table's values from the Device's Modbus slave and writes a value to it
public class SecureTest extends EditorFixture
{

    // Waits, up to 5 s, for the refresh to show text in the value cell of row
    static void awaitValue(RdeLite rde, int row, String text) throws Exception
    {
        // Polls off the event thread, then asserts on the AWT thread with invokeAndWait, so a
        // timeout fails with the expected and the shown text.
        for(int n = 0; n < 50 && !text.equals(cell(rde, row, 5)); n++)
            Thread.sleep(100);
        EventQueue.invokeAndWait(() -> assertEquals(text, cell(rde, row, 5)));
    }

    @Test
    public void liveValuesAreReadAndAValueIsWritten() throws Exception
    {
        // Row 0 shows holding register 3 and row 2 shows input register 5.
        device.image.setRegister(3, new SimpleRegister(42));
        device.image.setInputRegister(5, new SimpleInputRegister(7));
        RdeLite rde = startOnPumps(true);
        awaitValue(rde, 0, "42");
        awaitValue(rde, 2, "7");
        // A changed register must reach row 0 too, so the values are refreshed and not read once.
        device.image.setRegister(3, new SimpleRegister(43));
        awaitValue(rde, 0, "43");

        rde.showEditPanel(true);
        // In this row only the value field (component 5) is editable; the name field (component 0)
        // is not.
        assertTrue(rde.getBoolean(rde.getEditComponent(5), "enabled"));
        assertFalse(rde.getBoolean(rde.getEditComponent(0), "enabled"));
        rde.setString(rde.getEditComponent(5), "text", "1234");
        rde.execUpdate();
        // The write has reached the device by the time execUpdate returns.
        assertEquals(1234, device.image.getRegister(3).getValue());
        awaitValue(rde, 0, "1234");

        // Row 1 is coil 4, which takes only true or false.
        select(rde, rde.rowList, 1);
        rde.rowSelected();
        rde.setString(rde.getEditComponent(5), "text", "yes");
        rde.execUpdate();
        assertEquals("Invalid value, true or false expected", status(rde));
        // The rejected "yes" left the coil unset.
        assertFalse(device.image.getDigitalOut(4).isSet());
        rde.setString(rde.getEditComponent(5), "text", "true");
        rde.execUpdate();
        assertTrue(device.image.getDigitalOut(4).isSet());
        // Puts coil 4 back to false, its state before this test.
        device.image.setDigitalOut(4, new SimpleDigitalOut(false));
    }

    @Test
    public void readOnlyVariablesAreNotWritten() throws Exception
    {
        RdeLite rde = startOnPumps(true);
        rde.showEditPanel(true);
        select(rde, rde.rowList, 2);
        rde.rowSelected();
        assertFalse(rde.getBoolean(rde.getEditComponent(5), "enabled"));
        assertFalse(rde.getBoolean(rde.find(rde.editPanel, "okButton"), "enabled"));
        // Editing the value cell of read-only row 2 directly is refused too, with a status naming
        // variable p3.
        assertFalse(rde.setModelCellValue(2, 5, "9"));
        assertEquals("Variable p3 is read only", status(rde));
    }

    @Test
    public void anUnreachableDeviceGivesAMessage() throws Exception
    {
        String port = System.getProperty("rde.modbusPort");
        // No slave listens on a free port, so the start must report the failure in the status. The
        // old port is restored afterwards.
        System.setProperty("rde.modbusPort", String.valueOf(freePort()));
        try
        {
            RdeLite rde = startOnPumps(true);
            assertTrue(status(rde).length() > 0);
        }
        finally
        {
            System.setProperty("rde.modbusPort", port);
        }
    }
}
