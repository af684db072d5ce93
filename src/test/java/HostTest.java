/*
 * Tests saving, save as, loading by TCP address and changing the password of RdeLite against the
 * fixture's folder, which the Device's web server serves. Each test starts one or more editors
 * with startOn or startOnPumps and works their dialogs by finding components by name, setting
 * their text and calling the matching exec method. A test then checks the folder's files, or
 * starts a fresh editor to read back what the first one wrote. The @Before method puts "secret"
 * into the folder's password file before each test.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

import com.zentevo.rdelite.RdeLite;

// Save, save as, the TCP address and the password, against the Device's web server; 127.0.0.1 stands for a host other than localhost
public class HostTest extends EditorFixture
{

    @Before
    public void writePassword() throws Exception
    {
        // The trailing newline is kept: a rejected password change must leave exactly "secret\n",
        // while an accepted one writes "better" with no newline.
        Files.write(new File(folder, "password").toPath(), "secret\n".getBytes());
    }

    /**
     * Starts an editor, types address into the tcpAddress field and enters it, then answers the
     * load dialog if a password is given.
     */
    static RdeLite startOn(String address, String password)
    {
        RdeLite rde = new RdeLite();
        rde.start(false);
        Object field = rde.find("tcpAddress");
        rde.setString(field, "text", address);
        enter(rde, field);
        if(password != null)
        {
            Object dialog = rde.find("loadSecureAppliDialog");
            rde.setString(rde.find(dialog, "passwordField"), "text", password);
            rde.execLoadSecureAppli(dialog, rde.find(dialog, "passwordField"));
        }
        return rde;
    }

    @Test
    public void saveOnLocalhostWritesEveryTableButEmptyAndLoadsBack()
    {
        RdeLite rde = startOnPumps();
        rde.setModelCellValue(1, 0, "p2 <b>");
        rde.showSaveDialog();
        // On localhost the save dialog is gone right after showSaveDialog, so no password was
        // asked for.
        assertNull(rde.find("saveDialog"));
        // A second editor reads what was saved, so the edited "p2 <b>" cell and the other table
        // data must have round-tripped through the file.
        rde = startOnPumps();
        assertEquals(2, rde.getCount(rde.tableList));
        assertEquals("p2 <b>", cell(rde, 1, 0));
        assertEquals("inputRegister", rde.getModelCellValue(2, 1));
        assertEquals("500", rde.getHostRate(rde.tableNode));
    }

    @Test
    public void saveOnAnotherHostNeedsThePassword()
    {
        RdeLite rde = startOn("127.0.0.1", "secret");
        rde.selectTable(1);
        rde.setModelCellValue(0, 0, "q1");
        rde.showSaveDialog();
        Object dialog = rde.find("saveDialog");
        rde.setString(rde.find(dialog, "passwordField"), "text", "wrong");
        rde.execSave(dialog, rde.find(dialog, "passwordField"));
        assertEquals("Invalid Password", dialogMessage(rde));
        // A fresh editor still reads "p1", so the save with the wrong password wrote nothing.
        assertEquals("p1", startOnPumps().getModelCellValue(0, 0));
        // The same dialog object is used again after the refusal.
        rde.setString(rde.find(dialog, "passwordField"), "text", "secret");
        rde.execSave(dialog, rde.find(dialog, "passwordField"));
        assertEquals("q1", startOnPumps().getModelCellValue(0, 0));
    }

    @Test
    public void saveAsWritesHostFile()
    {
        RdeLite rde = startOnPumps();
        rde.showSaveAsDialog();
        Object dialog = rde.find("saveAsDialog");
        // The part after the colon names the file on that host, here copy.zip instead of
        // namespace.zip.
        rde.setString(rde.find(dialog, "addressField"), "text", "localhost:copy.zip");
        rde.execSaveAs(dialog, rde.find(dialog, "addressField"), rde.find(dialog, "passwordField"));
        assertNull(rde.find("saveAsDialog"));
        assertEquals("Pumps", text(rde, startOn("localhost:copy.zip", null).getItem(rde.tableList, 1)));

        new File(folder, "namespace.zip").delete();
        // The dialog object is still driven directly, although it was closed by the first save as.
        rde.setString(rde.find(dialog, "addressField"), "text", "127.0.0.1");
        rde.setString(rde.find(dialog, "passwordField"), "text", "secret");
        rde.execSaveAs(dialog, rde.find(dialog, "addressField"), rde.find(dialog, "passwordField"));
        assertTrue(new File(folder, "namespace.zip").exists());
    }

    @Test
    public void tcpAddressLoadsLocalhostAtOnceAndOtherHostsAfterThePassword()
    {
        // After the rename, only an address naming other.zip can load the Pumps table.
        new File(folder, "namespace.zip").renameTo(new File(folder, "other.zip"));
        RdeLite rde = startOn("localhost:other.zip", null);
        assertEquals("Pumps", text(rde, rde.getItem(rde.tableList, 1)));

        rde = startOn("127.0.0.1:other.zip", null);
        // Before the password, only one entry is in the table list and changePassword is disabled.
        // Both change once the password is accepted.
        assertEquals(1, rde.getCount(rde.tableList));
        assertFalse(rde.getBoolean(rde.find("changePassword"), "enabled"));
        Object dialog = rde.find("loadSecureAppliDialog");
        rde.setString(rde.find(dialog, "passwordField"), "text", "wrong");
        rde.execLoadSecureAppli(dialog, rde.find(dialog, "passwordField"));
        assertEquals("Invalid Password", dialogMessage(rde));
        rde.setString(rde.find(dialog, "passwordField"), "text", "secret");
        rde.execLoadSecureAppli(dialog, rde.find(dialog, "passwordField"));
        assertEquals("Pumps", text(rde, rde.getItem(rde.tableList, 1)));
        assertTrue(rde.getBoolean(rde.find("changePassword"), "enabled"));

        Object field = rde.find("tcpAddress");
        rde.setString(field, "text", "elsewhere");
        // Losing focus with a new address does not load it: the field goes back to the address
        // loaded last.
        rde.execFocusLostTcpAddress(field);
        assertEquals("127.0.0.1:other.zip", text(rde, field));
    }

    @Test
    public void changePasswordChecksTheOldOneAndTheConfirmation() throws Exception
    {
        RdeLite rde = startOn("127.0.0.1", "secret");
        rde.showChangePasswordDialog();
        Object dialog = rde.find("changePasswordDialog");
        Object oldField = rde.find(dialog, "oldField");
        Object newField = rde.find(dialog, "newField");
        Object confirmField = rde.find(dialog, "confirmField");
        rde.setString(newField, "text", "better");
        rde.setString(confirmField, "text", "bettr");
        rde.execChangePassword(dialog, oldField, newField, confirmField);
        // The confirmation "bettr" differs from "better", so the change is refused before the old
        // password is checked.
        assertEquals("Invalid new password interred", dialogMessage(rde));
        rde.setString(confirmField, "text", "better");
        rde.setString(oldField, "text", "wrong");
        rde.execChangePassword(dialog, oldField, newField, confirmField);
        // A wrong old password leaves the file as written by writePassword.
        assertEquals("secret\n", new String(Files.readAllBytes(new File(folder, "password").toPath())));
        rde.setString(oldField, "text", "secret");
        rde.execChangePassword(dialog, oldField, newField, confirmField);
        // The accepted change overwrites the file and closes the dialog.
        assertEquals("better", new String(Files.readAllBytes(new File(folder, "password").toPath())));
        assertNull(rde.find("changePasswordDialog"));
    }
}
