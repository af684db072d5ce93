/*
 * Checks the editor from start to edit: the host address and tables shown at start, table and row
 * selection, the edit panel, updating and refusing rows, adding rows up to the limit, and setting
 * the polling rate from its field.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import com.zentevo.rdelite.RdeLite;

// Start, select a table, select a row and the edit panel, update, new row, refresh rate
public class EditorTest extends EditorFixture
{

    @Test
    public void startShowsEmptyTableAndTheHostNamespace()
    {
        RdeLite rde = new RdeLite();
        rde.start(false);
        // Without an applet the host shown is localhost; table 0 is listed before the host's Pumps
        // and shows 32 rows.
        assertEquals("localhost:namespace.zip", text(rde, rde.find("tcpAddress")));
        assertEquals(2, rde.getCount(rde.tableList));
        assertEquals("Empty", text(rde, rde.getItem(rde.tableList, 0)));
        assertEquals("Pumps", text(rde, rde.getItem(rde.tableList, 1)));
        assertEquals(32, rde.getCount(rde.rowList));

        // With the zip gone, loadDefinitions falls back to empty definitions, and only table 0
        // remains.
        new File(folder, "namespace.zip").delete();
        rde = new RdeLite();
        rde.start(false);
        assertEquals(1, rde.getCount(rde.tableList));
        assertEquals("Empty", text(rde, rde.getItem(rde.tableList, 0)));
    }

    @Test
    public void selectingATableShowsItsRowsAndRate()
    {
        RdeLite rde = startOnPumps();
        assertEquals(3, rde.getCount(rde.rowList));
        assertEquals("p2", cell(rde, 1, 0));
        assertEquals("coil", cell(rde, 1, 1));
        // The rate field and the polling delay both come from the table's rate tag, 500.
        assertEquals("500", text(rde, rde.find("rate")));
        assertEquals(500, rde.rate);
    }

    @Test
    public void selectingARowFillsTheEditPanelThatShowsAndHides()
    {
        RdeLite rde = startOnPumps();
        rde.setFocus(rde.rowList);
        // The first call puts editPanel into contentPanel; the second call below takes it out and
        // brings rowList back.
        rde.showEditPanel();
        assertSame(rde.contentPanel, rde.getParent(rde.editPanel));
        select(rde, rde.rowList, 2);
        rde.rowSelected();
        assertEquals("p3", rde.getEditText(0));
        assertEquals("inputRegister", rde.getEditText(1));
        assertEquals("true", rde.getEditText(4));
        // p3 is an inputRegister, so the readOnly (4) and value (5) fields are disabled.
        assertFalse(rde.getBoolean(rde.getEditComponent(4), "enabled"));
        assertFalse(rde.getBoolean(rde.getEditComponent(5), "enabled"));
        rde.showEditPanel();
        assertNull(rde.getParent(rde.editPanel));
        assertSame(rde.contentPanel, rde.getParent(rde.rowList));
    }

    @Test
    public void updateWritesTheRowRefusesBadOnesAndCancelRestores()
    {
        RdeLite rde = startOnPumps();
        rde.showEditPanel(true);
        rde.setString(rde.getEditComponent(0), "text", "p1 & co");
        // Index 1 of the type choice is discreteInput, in TypeHelper's types order.
        rde.setInteger(rde.getEditComponent(1), "selected", 1);
        rde.setString(rde.getEditComponent(2), "text", "9");
        rde.setBoolean(rde.getEditComponent(4), "selected", true);
        rde.execUpdate();
        // The model stores & as &amp;, while the list shows the name as typed.
        assertEquals("p1 &amp; co", rde.getModelCellValue(0, 0));
        assertEquals("discreteInput", rde.getModelCellValue(0, 1));
        assertEquals("9", rde.getModelCellValue(0, 2));
        assertEquals("true", rde.getModelCellValue(0, 4));
        assertEquals("p1 & co", cell(rde, 0, 0));

        rde.setString(rde.getEditComponent(2), "text", "x");
        rde.execUpdate();
        // This message comes from RdeLite.isRowValid, which also requires unitId to parse.
        assertEquals("Address and unit id must be whole numbers", status(rde));
        rde.setString(rde.getEditComponent(2), "text", "9");
        rde.setString(rde.getEditComponent(0), "text", "");
        rde.execUpdate();
        assertEquals("Variable name can't be empty", status(rde));
        rde.setString(rde.getEditComponent(0), "text", "p2");
        rde.execUpdate();
        // A duplicate name is refused, and the stored row keeps its earlier name.
        assertEquals("Variable p2 already existing in the database", status(rde));
        assertEquals("p1 &amp; co", rde.getModelCellValue(0, 0));

        rde.execCancel();
        // Cancel refills the field from the stored row, unescaped.
        assertEquals("p1 & co", rde.getEditText(0));
    }

    @Test
    public void newRowGoesAfterTheSelectedOneUpTo32()
    {
        RdeLite rde = startOnPumps();
        rde.setFocus(rde.rowList);
        rde.showNewDialog();
        assertEquals(4, rde.getRowCount());
        // The new, empty row is placed after the selected row 0, moving p2 to row 2.
        assertEquals("", rde.getModelCellValue(1, 0));
        assertEquals("p2", rde.getModelCellValue(2, 0));
        assertTrue(rde.editMode);

        rde.selectTable(0);
        for(int row = 0; row < 32; row++)
            rde.setModelCellValue(row, 0, "v" + row);
        rde.execNewRow();
        // Past 32 rows the new row is refused with a message, and the count stays at 32.
        assertEquals("Number of max lines reach", dialogMessage(rde));
        assertEquals(32, rde.getRowCount());
    }

    @Test
    public void rateIsSetRefusedWhenBadAndRestoredOnFocusLost()
    {
        RdeLite rde = startOnPumps();
        Object field = rde.find("rate");
        rde.setString(field, "text", "250");
        enter(rde, field);
        // Enter applies the field to both the polling delay and the table's rate tag.
        assertEquals(250, rde.rate);
        assertEquals("250", rde.getHostRate(rde.tableNode));

        rde.setString(field, "text", "-3");
        enter(rde, field);
        assertEquals("Invalid character, only numeric positive value accepted", status(rde));
        // A negative value is refused; the field goes back to 250, and neither the delay nor the
        // model changes.
        assertEquals("250", text(rde, field));
        assertEquals(250, rde.rate);
        assertEquals("250", rde.getHostRate(rde.tableNode));

        rde.setString(field, "text", "7");
        // Losing focus restores the field from the stored rate instead of applying the typed text.
        rde.execFocusLostRate(field);
        assertEquals("250", text(rde, field));
    }
}
