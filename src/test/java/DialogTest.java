/*
 * Runs the delete, new, rename, paste and copy flows against the fixture's namespace. Each test
 * checks the model cells, the shown lists and the message texts or dialogs that refuse an action.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import com.zentevo.rdelite.RdeLite;

// Delete a row, new, rename and delete a table, copy and paste a row and a table
public class DialogTest extends EditorFixture
{

    // Sets the dialog's nameField and returns the dialog
    static Object nameDialog(RdeLite rde, String dialogName, String name)
    {
        // The dialog is found by name among the editor's components, and its nameField is looked
        // up inside it.
        Object dialog = rde.find(dialogName);
        rde.setString(rde.find(dialog, "nameField"), "text", name);
        return dialog;
    }

    @Test
    public void deleteRowRemovesTheSelectedRow()
    {
        RdeLite rde = startOnPumps();
        // Focus on rowList makes the delete dialog act on rows rather than tables.
        rde.setFocus(rde.rowList);
        select(rde, rde.rowList, 1);
        rde.showDeleteDialog();
        rde.execDeleteRow(rde.find("deleteRowDialog"));
        assertNull(rde.find("deleteRowDialog"));
        // Row 1 was p2, so after the delete p3 sits at row 1 in both the model and the list.
        assertEquals("p3", rde.getModelCellValue(1, 0));
        assertEquals("p3", cell(rde, 1, 0));
        assertEquals(3, rde.getRowCount());
    }

    @Test
    public void newTableComesAfterTheSelectedOne()
    {
        RdeLite rde = new RdeLite();
        // A fresh start shows table 0, whose rows are used for the 32-row check below.
        rde.start(false);
        rde.setFocus(rde.tableList);
        rde.showNewDialog();
        Object dialog = nameDialog(rde, "newTableDialog", "");
        rde.execNewTable(dialog, rde.find(dialog, "nameField"), rde.find(dialog, "templateField"));
        // An empty name is refused and leaves the dialog showing its message.
        assertEquals("Table name can't be null", dialogMessage(rde));
        rde.setString(rde.find(dialog, "nameField"), "text", "Valves");
        rde.execNewTable(dialog, rde.find(dialog, "nameField"), rde.find(dialog, "templateField"));
        // The new table goes right after the selected table 0, pushing Pumps to index 2, and
        // becomes the selected one.
        assertEquals("Valves", text(rde, rde.getItem(rde.tableList, 1)));
        assertEquals("Pumps", text(rde, rde.getItem(rde.tableList, 2)));
        assertEquals(1, rde.getSelectedIndex(rde.tableList));
        assertEquals(32, rde.getRowCount());

        rde.showNewTableDialog();
        dialog = nameDialog(rde, "newTableDialog", "Other");
        rde.setString(rde.find(dialog, "templateField"), "text", "none");
        rde.execNewTable(dialog, rde.find(dialog, "nameField"), rde.find(dialog, "templateField"));
        // A template that cannot be loaded reports its path, ending in "/none.xml", in the status
        // field.
        assertTrue(status(rde).contains("/none.xml"));
    }

    @Test
    public void renameTableButNotTheFirst()
    {
        RdeLite rde = startOnPumps();
        rde.showRenameTableDialog();
        rde.execRenameTable(rde.find("renameTableDialog"), rde.find("nameField"));
        assertEquals("Table name can't be null", dialogMessage(rde));
        // The name is typed with <, > and &; the list shows it as typed while the model stores it
        // escaped.
        rde.execRenameTable(rde.find("renameTableDialog"), rde.find(nameDialog(rde, "renameTableDialog", "Motors <1> & 2"), "nameField"));
        assertEquals("Motors <1> & 2", text(rde, rde.getItem(rde.tableList, 1)));
        assertEquals("Motors &lt;1&gt; &amp; 2", rde.getModelCellValue(rde.tableNode, "name"));
        rde.showSaveDialog();
        // A second start reads the renamed table back from the host, so the save dialog has
        // written the namespace file.
        rde = startOnPumps();
        assertEquals("Motors <1> & 2", text(rde, rde.getItem(rde.tableList, 1)));

        rde.selectTable(0);
        rde.showRenameTableDialog();
        // Table 0 cannot be renamed: a message is shown and no rename dialog opens.
        assertEquals("Forbiden to rename this table", dialogMessage(rde));
        assertNull(rde.find("renameTableDialog"));
    }

    @Test
    public void deleteTableButNotTheFirst()
    {
        RdeLite rde = startOnPumps();
        rde.setFocus(rde.tableList);
        rde.showDeleteDialog();
        Object dialog = rde.find("deleteTableDialog");
        assertEquals("Delete table Pumps", text(rde, rde.find(dialog, "label")));
        rde.execDeleteTable(dialog);
        // Removing Pumps leaves only table 0, which becomes selected.
        assertEquals(1, rde.getCount(rde.tableList));
        assertEquals(0, rde.getSelectedIndex(rde.tableList));

        rde.showDeleteDialog();
        // Table 0 cannot be deleted either.
        assertEquals("Forbiden to delete this table", dialogMessage(rde));
        assertNull(rde.find("deleteTableDialog"));
    }

    @Test
    public void pasteRowCopiesItOrOpensTheEditPanelOnADuplicateName()
    {
        RdeLite rde = startOnPumps();
        rde.setFocus(rde.rowList);
        // Copies p1, the row selected by selectTable.
        rde.execCopy();
        select(rde, rde.rowList, 2);
        rde.showPastDialog();
        // Pasting a name that already exists in the table opens the edit panel on the copy and
        // leaves row 2 as p3.
        assertTrue(rde.editMode);
        assertEquals("p1", rde.getEditText(0));
        assertEquals("p3", rde.getModelCellValue(2, 0));

        rde.selectTable(0);
        rde.setFocus(rde.rowList);
        rde.showPastDialog();
        // In table 0 the copied p1 lands at row 0, type included.
        assertEquals("p1", rde.getModelCellValue(0, 0));
        assertEquals("holdingRegister", cell(rde, 0, 1));
    }

    @Test
    public void pasteTableUnderANewName()
    {
        RdeLite rde = startOnPumps();
        rde.setFocus(rde.tableList);
        rde.execCopy();
        rde.showPastDialog();
        rde.execPasteTable(rde.find("pasteTableDialog"), rde.find(nameDialog(rde, "pasteTableDialog", "Pumps 2"), "nameField"));
        assertEquals("Pumps 2", text(rde, rde.getItem(rde.tableList, 2)));
        // The pasted table is added after Pumps at index 2 and selected, with all three of its
        // rows.
        assertEquals(2, rde.getSelectedIndex(rde.tableList));
        assertEquals("p3", rde.getModelCellValue(2, 0));
        // The clipboard keeps the original table name.
        assertEquals("Pumps", rde.getModelCellValue(rde.clipboard, "name"));
    }
}
