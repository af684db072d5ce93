/*
 * Adds editing to the table viewer it extends: tables of rows held as nodes under root can be
 * created, renamed, deleted, copied and pasted, and a row is edited through a panel of per-column
 * editor components. Control enters through the show* and exec* handlers; show* methods parse a
 * dialog layout from a resource and add it, and exec* methods read the dialog fields, close the
 * dialog, change the node tree and reselect or refresh the lists. Edits flow from the editors
 * through getEditText into setModelCellValue, which escapes &, < and > before storing, and back
 * through loadRowIntoPanel, which unescapes them. Saving serializes the table nodes with appendXml
 * and writes them to a host after a password check, and subclasses supply row validation and the
 * password file location.
 */
package com.zentevo.rdelite;

import java.applet.Applet;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.StringTokenizer;

import unnamed.a;
import unnamed.i;

public abstract class Rde extends Rdv
{

    /**
     * Name of the edition layout last parsed into editPanel; starting as "" means the first
     * updateEditPanel call with a non-empty edition name parses a panel.
     */
    private String lastEdition;
    /**
     * True while the edit panel is shown in place of the bare row list; showEditPanel(boolean) is
     * the only place that sets it after construction.
     */
    public boolean editMode;
    /**
     * Parsed edit layout and its "editTable" child, whose editors are looked up as "column0",
     * "column1" and so on; both are null until updateEditPanel runs and again after reset.
     */
    public Object editPanel;
    public Object editTable;
    /**
     * Holds a reference to the copied node, of class "table" or "data", and not a copy, so a row's
     * values are read only at paste time.
     */
    public Object clipboard;


    /**
     * Both constructors start outside edit mode with no edition loaded; this one passes the applet
     * up so initialize can take the host from its document base.
     */
    public Rde(Applet applet)
    {
        super(applet);
        editMode = false;
        lastEdition = "";
    }

    public Rde()
    {
        editMode = false;
        lastEdition = "";
    }

    /**
     * Sets the host, loads the UI, loads the definitions and seeds an "Empty" table at position 0
     * from the "/default.xml" template with rate "1000". When loadDefinitions yields null the
     * method stops before creating any table.
     */
    public void initialize()
    {
        if(applet != null)
            host = applet.getDocumentBase().getHost();
        else
            host = "localhost";
        loadResource("/rde.xml");
        // Inside an applet the "saveAs" action is removed from the UI.
        if(applet != null)
            remove(find("saveAs"));
        super.root = loadDefinitions();
        if(super.root == null)
            return;
        createTable("Empty", "default", "1000", 0);
        selectTable(0);
    }

    /**
     * After the superclass handles the selection, the edit panel is refilled from the newly
     * selected row.
     */
    public void rowSelected()
    {
        super.rowSelected();
        loadRowIntoPanel(getSelectedIndex(rowList));
    }

    /**
     * The panel is hidden first when it is showing, because showEditPanel(true) moved rowList
     * inside editPanel; hiding moves rowList back to contentPanel before editPanel's children are
     * removed, so the row list survives the reset. Nulling both fields makes the next
     * updateEditPanel parse a fresh panel.
     */
    public void reset()
    {
        super.reset();
        if(editPanel != null)
        {
            if(isEditMode())
                showEditPanel(false);
            remove(editPanel);
            remove(editTable);
            removeAll(editPanel);
            removeAll(editTable);
            editPanel = null;
            editTable = null;
        }
    }

    public void animateEditPanel()
    {
        loadRowIntoPanel(getSelectedIndex(rowList));
    }

    /**
     * Copies each model cell of the given row into its editor. A negative row, meaning no
     * selection, leaves the editors as they are.
     */
    public void loadRowIntoPanel(int row)
    {
        if(row < 0)
            return;
        int columnCount = getColumnCount();
        for(int column = 0; column < columnCount; column++)
        {
            String value = getModelCellValue(row, column);
            // Unescaping in the reverse of the storing order, &amp; last, keeps stored text such
            // as "&amp;lt;" as the literal "&lt;" instead of turning it into "<".
            value = replace(value, "&lt;", "<");
            value = replace(value, "&gt;", ">");
            value = replace(value, "&amp;", "&");
            setEditCell(getModelRowNode(row), column, value);
        }

    }

    /**
     * Writes each editor's text into the model and mirrors it into the view only when the model
     * write returned true, so a rejected secure-mode write leaves the displayed cell unchanged.
     */
    public void updateRow(int row)
    {
        if(row < 0)
            return;
        int columnCount = getColumnCount();
        for(int column = 0; column < columnCount; column++)
        {
            String value = getEditText(column);
            if(setModelCellValue(row, column, value))
                setViewCellValue(row, column, value);
        }

    }

    /**
     * Cancel discards unsaved editor changes by reloading the selected row from the model.
     */
    public void execCancel()
    {
        loadRowIntoPanel(getSelectedIndex(rowList));
    }

    /**
     * Inserts a blank row just after the selection (index -1 + 1 = 0 when nothing is selected),
     * refreshes the list and loads the new row into the editors. In edit mode focus goes to the
     * first enabled editor, otherwise back to the row list.
     */
    public void execNewRow()
    {
        int index = getSelectedIndex(rowList);
        index++;
        Object rowNode = createRowModel(index);
        int columnCount = getColumnCount();
        refreshRow(index);
        for(int column = 0; column < columnCount; column++)
        {
            String value = getModelCellValue(rowNode, column);
            value = replace(value, "&lt;", "<");
            value = replace(value, "&gt;", ">");
            value = replace(value, "&amp;", "&");
            setEditCell(rowNode, column, value);
        }

        if(isEditMode())
            focusFirstEnabled();
        else
        {
            setLead(rowList, getSelectedItem(rowList));
            requestFocus(rowList);
        }
    }

    /**
     * Creates a "data" node at the index with one child tag per column type and returns it, or
     * null when there is no table or the table is full.
     */
    public Object createRowModel(int index)
    {
        if(tableNode == null)
            return null;
        boolean dropLast = false;
        int rowCount = getRowCount();
        // A table holds at most 32 rows; when full, the last row is dropped only if it is empty
        if(rowCount == 32)
        {
            // Column 0 holds the row name; a full table may take a new row only when its last row
            // has no name, and that blank row is then removed after the new one is inserted,
            // keeping the count at 32.
            String lastName = getModelCellValue(rowCount - 1, 0);
            if(lastName == null || lastName.equals(""))
                dropLast = true;
            else
            {
                messageDialog("Number of max lines reach");
                return null;
            }
        }
        Object rowNode = createTag(tableNode, "data", index);
        if(dropLast)
        {
            Object lastRow = getModelRowNode(rowCount);
            removeTag(tableNode, "data", lastRow);
        }
        int columnCount = getColumnCount();
        for(int column = 0; column < columnCount; column++)
            createTag(rowNode, getColumnType(column));

        return rowNode;
    }

    /**
     * Pastes a copied "data" row onto the selected row. When the copied row's name already appears
     * in the table, nothing is written to the model; instead the values go into the edit panel,
     * opened if needed, so the user can change the name before confirming.
     */
    public void execPastRow(Object rowNode)
    {
        if(rowNode == null)
            return;
        if(!a.getClass(rowNode).equals("data"))
            return;
        int index = getSelectedIndex(rowList);
        if(index < 0)
            return;
        Object target = getModelRowNode(index);
        if(tableNode == null)
            return;
        // Passing -1 as the skipped row checks every row, including the selected target.
        boolean duplicate = containsName(getModelCellValue(rowNode, 0), -1);
        int columnCount = getColumnCount();
        if(!isEditMode() && duplicate)
            showEditPanel(true);
        for(int column = 0; column < columnCount; column++)
        {
            String value = getModelCellValue(rowNode, column);
            value = replace(value, "&lt;", "<");
            value = replace(value, "&gt;", ">");
            value = replace(value, "&amp;", "&");
            if(!duplicate)
                setModelCellValue(target, column, value);
            else
                setEditCell(rowNode, column, value);
        }

        if(!duplicate)
        {
            refreshRow(index);
            if(!isEditMode())
            {
                setLead(rowList, getSelectedItem(rowList));
                requestFocus(rowList);
            }
        } else
        {
            focusFirstEnabled();
        }
    }

    /**
     * The three overloads resolve row index to row node and column index to column type; the last
     * one does the storing.
     */
    public boolean setModelCellValue(int row, int column, String value)
    {
        Object rowNode = getModelRowNode(row);
        return setModelCellValue(rowNode, column, value);
    }

    public boolean setModelCellValue(Object rowNode, int column, String value)
    {
        String columnType = getColumnType(column);
        return setModelCellValue(rowNode, columnType, value);
    }

    /**
     * Escapes & before < and > so the & of the produced entities is not escaped again: "a<b&c"
     * becomes "a&lt;b&amp;c". Returns true when the write happened, or was skipped because of the
     * column type, and false on a null column type, a null row or a failed secure write.
     */
    public boolean setModelCellValue(Object rowNode, String columnType, String value)
    {
        if(value == null)
            value = "";
        value = replace(value, "&", "&amp;");
        value = replace(value, "<", "&lt;");
        value = replace(value, ">", "&gt;");
        if(columnType == null)
            return false;
        if(rowNode == null)
            return false;
        // In secure mode only the "value" column is written, through typeHelper, and any exception
        // is shown and returns false; other columns are left untouched yet the method still
        // returns true.
        if(isSecureMode())
        {
            if(columnType.equals("value"))
            {
                try
                {
                    typeHelper.write(rowNode, value);
                }
                catch(Exception exception)
                {
                    message(exception.getMessage());
                    return false;
                }
            }
        } else
        {
            // A missing cell is created only for a non-empty value, so clearing a cell that was
            // never set adds no tag.
            Object cell = a.a(rowNode, columnType, 0);
            if(cell == null && !value.equals(""))
                cell = createTag(rowNode, columnType, 0);
            if(cell != null)
                a.c(cell, value);
        }
        return true;
    }

    /**
     * Copy acts on whichever list has focus; with focus anywhere else the clipboard is cleared.
     */
    public void execCopy()
    {
        if(getFocusedComponent() == tableList)
            execCopyTable();
        else
        if(getFocusedComponent() == rowList)
            execCopyRow();
        else
            clipboard = null;
    }

    public void execCopyTable()
    {
        clipboard = tableNode;
        requestFocus(tableList);
    }

    public void execCopyRow()
    {
        clipboard = getModelRowNode(getSelectedIndex(rowList));
        requestFocus(rowList);
    }

    /**
     * Pastes a copied table under a new name just after the selected table. The clipboard node is
     * serialized with appendXml and reparsed with loadTable, so the inserted table is a separate
     * node tree from the copied one rather than the clipboard node itself.
     */
    public void execPasteTable(Object dialog, Object nameField)
    {
        try
        {
            if(clipboard == null)
                return;
            if(!a.getClass(clipboard).equals("table"))
                return;
            String name = getString(nameField, "text");
            if(name == null || name.length() == 0)
            {
                messageDialog("Table name can't be null");
                requestFocus(nameField);
                return;
            }
            // The dialog closes once the name passes, so a later failure is reported through a
            // message dialog instead of leaving the paste dialog open.
            closeDialog(dialog);
            StringBuffer xml = new StringBuffer();
            appendXml(0, 0, (Object[])clipboard, null, xml);
            Object table = loadTable(new ByteArrayInputStream(xml.toString().getBytes()));
            name = replace(name, "&", "&amp;");
            name = replace(name, "<", "&lt;");
            name = replace(name, ">", "&gt;");
            Object nameNode = a.a(table, "name", 0);
            a.c(nameNode, name);
            int index = getSelectedIndex(tableList);
            index++;
            insertTag(super.root, "table", table, index);
            selectTable(index);
        }
        catch(Exception exception)
        {
            messageDialog("Problem pasting object: " + exception.getMessage());
        }
    }

    /**
     * After removing the selected row, a blank row is appended with createRowModel(-1), so the
     * table keeps its row count and the list index stays valid for refreshRow.
     */
    public void execDeleteRow(Object dialog)
    {
        closeDialog(dialog);
        if(tableNode == null)
            return;
        int index = getSelectedIndex(rowList);
        int rowCount = getRowCount();
        if(rowCount > 0)
        {
            Object rowNode = getModelRowNode(index);
            removeTag(tableNode, "data", rowNode);
            createRowModel(-1);
            refreshRow(index);
            setLead(rowList, getSelectedItem(rowList));
            requestFocus(rowList);
        }
    }

    /**
     * Inserts the new table after the selected one, or passes -1 when the selection is past the
     * last table. If the template cannot be loaded createTable returns null and the selection
     * steps back; for example with table 2 selected the new table would go to 3, and on failure
     * table 2 stays selected.
     */
    public void execNewTable(Object dialog, Object nameField, Object templateField)
    {
        String name = getString(nameField, "text");
        if(name == null || name.length() == 0)
        {
            messageDialog("Table name can't be null");
            requestFocus(nameField);
            return;
        } else
        {
            String template = getString(templateField, "text");
            closeDialog(dialog);
            int index = getSelectedIndex(tableList);
            if(index < getCount(tableList))
                index++;
            else
                index = -1;
            if(createTable(name, template, "1000", index) == null)
                index--;
            selectTable(index);
        }
    }

    /**
     * Renames the current table by overwriting the text of its "name" child after escaping, then
     * reselects the same index so the list shows the new name.
     */
    public void execRenameTable(Object dialog, Object nameField)
    {
        String name = getString(nameField, "text");
        if(name == null || name.length() == 0)
        {
            messageDialog("Table name can't be null");
            requestFocus(nameField);
            return;
        } else
        {
            closeDialog(dialog);
            int index = getSelectedIndex(tableList);
            name = replace(name, "&", "&amp;");
            name = replace(name, "<", "&lt;");
            name = replace(name, ">", "&gt;");
            Object nameNode = a.a(tableNode, "name", 0);
            a.c(nameNode, name);
            selectTable(index);
        }
    }

    /**
     * The table count is taken before removal; when the deleted table was the last one, for
     * example index 3 of 4, the selection moves to index 2 so it still points at a table.
     */
    public void execDeleteTable(Object dialog)
    {
        closeDialog(dialog);
        int index = getSelectedIndex(tableList);
        int tableCount = a.a_12(super.root, "table");
        removeTag(super.root, "table", tableNode);
        if(index == tableCount - 1)
            index--;
        selectTable(index);
    }

    /**
     * Checks that the new password matches its confirmation, then that the trimmed stored password
     * equals the old-password field, and only then writes the new one through a freshly
     * constructed i. Every failure shows a message and leaves the dialog open.
     */
    public void execChangePassword(Object dialog, Object oldField, Object newField, Object confirmField)
    {
        String newPassword = getString(newField, "text");
        if(!newPassword.equals(getString(confirmField, "text")))
        {
            messageDialog("Invalid new password interred");
            return;
        }
        try
        {
            String passwordFile = getPasswordFile(host);
            i jarfile = new i(host, passwordFile);
            String oldPassword = jarfile.a();
            if(oldPassword == null)
            {
                messageDialog("old password == null!!!");
                requestFocus(oldField);
                return;
            }
            if(!oldPassword.trim().equals(getString(oldField, "text")))
            {
                messageDialog("Invalid password");
                requestFocus(oldField);
                return;
            }
            jarfile = new i(host, passwordFile);
            jarfile.a(newPassword);
            closeDialog(dialog);
        }
        catch(MalformedURLException malformedurlexception)
        {
            messageDialog("Could not load password file: " + malformedurlexception.getMessage());
        }
        catch(IOException ioexception)
        {
            messageDialog("Could not load password file: " + ioexception.getMessage());
        }
    }

    /**
     * Runs only with a dialog: after the password for the current host checks out it enables the
     * change-password action, reloads the definitions and seeds the "Empty" table, as initialize
     * does.
     */
    public void execLoadSecureAppli(Object dialog, Object passwordField)
    {
        if(dialog != null)
        {
            try
            {
                verifyPassword(host, getString(passwordField, "text"));
            }
            catch(Exception exception)
            {
                messageDialog(exception.getMessage());
                return;
            }
            closeDialog(dialog);
            Object changePassword = find("changePassword");
            if(changePassword != null)
                setBoolean(changePassword, "enabled", true);
            super.root = loadDefinitions();
            if(super.root == null)
                return;
            createTable("Empty", "default", "1000", 0);
            selectTable(0);
        }
    }

    /**
     * With a dialog the password for the current host is verified first; a null dialog, as passed
     * by showSaveDialog for localhost, skips the check. The document is an XML header and a
     * definitions element wrapping the serialized tables, written as the "namespace.xml" entry at
     * the host directory, host folder and namespaceName joined together.
     */
    public void execSave(Object dialog, Object passwordField)
    {
        try
        {
            if(dialog != null)
            {
                try
                {
                    verifyPassword(host, getString(passwordField, "text"));
                }
                catch(Exception exception)
                {
                    messageDialog(exception.getMessage());
                    return;
                }
                closeDialog(dialog);
            }
            requestFocus(getFocusedComponent());
            StringBuffer xml = new StringBuffer();
            xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
            xml.append("<definitions>\n");
            Object tables = a.a(super.root, "table", 1);
            try
            {
                appendXml(0, 0, (Object[])tables, null, xml);
            }
            catch(Exception exception)
            {
                messageDialog("Error converting to xml format: " + exception.getMessage());
            }
            xml.append("</definitions>\n");
            i jarfile = new i(host, getHostDirectory(host) + getHostFolder(host) + namespaceName);
            jarfile.a("namespace.xml", xml);
        }
        catch(IOException ioexception)
        {
            messageDialog("Could not save: " + ioexception.getMessage());
        }
    }

    /**
     * The address field is split on ':' into host and file name: "server1:backup.zip" gives host
     * "server1" and file "backup.zip", while an empty field gives "localhost" and "namespace.zip".
     * A password is verified only for a non-local host.
     */
    public void execSaveAs(Object dialog, Object addressField, Object passwordField)
    {
        try
        {
            String address = getString(addressField, "text");
            StringTokenizer tokenizer = new StringTokenizer(address, ":");
            String targetHost;
            if(tokenizer.hasMoreTokens())
                targetHost = tokenizer.nextToken().trim();
            else
                targetHost = "localhost";
            String fileName;
            if(tokenizer.hasMoreTokens())
                fileName = tokenizer.nextToken().trim();
            else
                fileName = "namespace.zip";
            if(!targetHost.equals("localhost"))
                try
                {
                    verifyPassword(targetHost, getString(passwordField, "text"));
                }
                catch(Exception exception)
                {
                    messageDialog(exception.getMessage());
                    return;
                }
            closeDialog(dialog);
            requestFocus(getFocusedComponent());
            StringBuffer xml = new StringBuffer();
            xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
            xml.append("<definitions>\n");
            Object tables = a.a(super.root, "table", 1);
            try
            {
                appendXml(0, 0, (Object[])tables, null, xml);
            }
            catch(Exception exception)
            {
                messageDialog("Error converting to xml format: " + exception.getMessage());
            }
            xml.append("</definitions>\n");
            // The directory part comes from the current host while the folder part and the host
            // passed to i come from the target host.
            i jarfile = new i(targetHost, getHostDirectory(host) + getHostFolder(targetHost) + fileName);
            jarfile.a("namespace.xml", xml);
        }
        catch(IOException ioexception)
        {
            messageDialog("Could not save: " + ioexception.getMessage());
        }
    }

    /**
     * Returns true on success and reports every failure by throwing an Exception whose message is
     * meant for a dialog, including I/O and malformed URL errors from loading the password file.
     */
    public boolean verifyPassword(String targetHost, String password)
        throws Exception
    {
        try
        {
            String passwordFile = getPasswordFile(targetHost);
            i jarfile = new i(targetHost, passwordFile);
            String storedPassword = jarfile.a();
            if(storedPassword == null)
                throw new Exception("old password == null!!!");
            if(!storedPassword.trim().equals(password))
                throw new Exception("Invalid Password");
        }
        catch(MalformedURLException malformedurlexception)
        {
            throw new Exception("Could not load password file: " + malformedurlexception.getMessage());
        }
        catch(IOException ioexception)
        {
            throw new Exception("Could not load password file: " + ioexception.getMessage());
        }
        return true;
    }

    /**
     * Adds a "table" node to root at the index, fills it from the top-level content of the
     * template resource "/" + template + ".xml" (e.g. "/default.xml"), then adds escaped name and
     * rate children and 32 blank rows. On an I/O error the half-built table is removed again and
     * null is returned.
     */
    private Object createTable(String name, String template, String rateText, int index)
    {
        tableNode = createTag(super.root, "table", index);
        try
        {
            String path = "/" + template + ".xml";
            Object dom = parseDOM(path);
            // Element 2 of the parsed document array is the part inserted into the new table.
            insertTag(tableNode, ((Object[])dom)[2]);
        }
        catch(IOException ioexception)
        {
            removeTag(super.root, "table", tableNode);
            message(ioexception);
            return null;
        }
        name = replace(name, "&", "&amp;");
        name = replace(name, "<", "&lt;");
        name = replace(name, ">", "&gt;");
        Object tag = createTag(tableNode, "name");
        a.c(tag, name);
        tag = createTag(tableNode, "rate");
        a.c(tag, rateText);
        // Filling 32 rows reaches the createRowModel limit exactly; each call sees at most 31
        // existing rows, so none is refused.
        for(int row = 0; row < 32; row++)
            createRowModel(-1);

        return tableNode;
    }

    public void closeDialog(Object dialog)
    {
        remove(dialog);
    }

    /**
     * Delete acts on the list that has focus; focus elsewhere does nothing.
     */
    public void showDeleteDialog()
    {
        try
        {
            if(tableNode == null)
                return;
            Object focused = getFocusedComponent();
            if(focused == tableList)
                showDeleteTableDialog();
            else
            if(focused == rowList)
                showDeleteRowDialog();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public void showDeleteTableDialog()
    {
        if(tableNode == null)
            return;
        // The table at index 0 cannot be deleted or renamed.
        if(getSelectedIndex(tableList) == 0)
        {
            messageDialog("Forbiden to delete this table");
            return;
        }
        try
        {
            Object dialog = parse("/deleteTableDialog.xml");
            Object label = find(dialog, "label");
            Object selected = getSelectedItem(tableList);
            setString(label, "text", "Delete table " + getString(selected, "text"));
            add(dialog);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public void showDeleteRowDialog()
    {
        if(tableNode == null)
            return;
        try
        {
            Object dialog = parse("/deleteRowDialog.xml");
            add(dialog);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public void messageDialog(String text)
    {
        messageDialog("RDE", text);
    }

    public void messageDialog(String title, String text)
    {
        try
        {
            Object dialog = parse("/messageDialog.xml");
            setString(dialog, "text", title);
            Object body = find(dialog, "messageBody");
            setString(body, "text", text);
            add(dialog);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public void showChangePasswordDialog()
    {
        try
        {
            Object dialog = parse("/changePasswordDialog.xml");
            add(dialog);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * A local host saves at once with no password; any other host first shows the save dialog,
     * which asks for one.
     */
    public void showSaveDialog()
    {
        try
        {
            message("");
            if(getTcpAddress().equals("localhost"))
                execSave(null, null);
            else
            {
                Object dialog = parse("/saveDialog.xml");
                add(dialog);
            }
        }
        catch(Exception exception)
        {
            message(exception.getMessage());
            exception.printStackTrace();
        }
    }

    public void showSaveAsDialog()
    {
        try
        {
            message("");
            Object dialog = parse("/saveAsDialog.xml");
            add(dialog);
        }
        catch(Exception exception)
        {
            message(exception.getMessage());
            exception.printStackTrace();
        }
    }

    public void showPasswordDialog()
    {
        try
        {
            message("");
            Object dialog = parse("/loadSecureAppliDialog.xml");
            add(dialog);
        }
        catch(Exception exception)
        {
            message(exception.getMessage());
            exception.printStackTrace();
        }
    }

    /**
     * With the row list focused, "new" inserts a row and opens the edit panel on it; with the
     * table list focused it asks for a table name.
     */
    public void showNewDialog()
    {
        if(getFocusedComponent() == rowList)
        {
            execNewRow();
            if(!isEditMode())
                showEditPanel(true);
            focusFirstEnabled();
        } else
        if(getFocusedComponent() == tableList)
            showNewTableDialog();
    }

    public void showNewTableDialog()
    {
        try
        {
            message("");
            requestFocus(tableList);
            add(parse("/newTableDialog.xml"));
        }
        catch(Exception exception)
        {
            message(exception.getMessage());
            exception.printStackTrace();
        }
    }

    public void showRenameTableDialog()
    {
        if(tableNode == null)
            return;
        if(getSelectedIndex(tableList) == 0)
        {
            messageDialog("Forbiden to rename this table");
            return;
        }
        try
        {
            add(parse("/renameTableDialog.xml"));
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Dispatches on the clipboard node's class: "table" leads to the paste-table dialog, "data"
     * pastes a row directly.
     */
    public void showPastDialog()
    {
        if(tableNode == null)
            return;
        if(clipboard == null)
            return;
        if(a.getClass(clipboard).equals("table"))
            showPastTableDialog();
        else
        if(a.getClass(clipboard).equals("data"))
            showPastRowDialog();
    }

    public void showPastRowDialog()
    {
        if(tableNode == null)
            return;
        if(!a.getClass(clipboard).equals("data"))
            return;
        if(getFocusedComponent() != rowList)
            return;
        try
        {
            message("");
            if(clipboard != null)
                execPastRow(clipboard);
        }
        catch(Exception exception)
        {
            message(exception.getMessage());
            exception.printStackTrace();
        }
    }

    public void showPastTableDialog()
    {
        if(tableNode == null)
            return;
        if(clipboard == null)
            return;
        if(!a.getClass(clipboard).equals("table"))
            return;
        if(getFocusedComponent() != tableList)
            return;
        try
        {
            message("");
            Object dialog = parse("/pasteTableDialog.xml");
            add(dialog);
        }
        catch(Exception exception)
        {
            message(exception.getMessage());
            exception.printStackTrace();
        }
    }

    /**
     * Uses the "edition" node of root when present, else getDefaultEdition, as the resource name
     * of the edit layout. The panel is parsed again only when none exists or the edition name
     * differs from lastEdition, and it is then shown or hidden to match the current mode.
     */
    public void updateEditPanel(Object source)
    {
        try
        {
            Object edition = a.a(super.root, "edition", 0);
            String editionName;
            if(edition == null)
                editionName = getDefaultEdition();
            else
                editionName = a.a_11(edition);
            if(editPanel == null || !editionName.equals(lastEdition))
            {
                lastEdition = editionName;
                editPanel = parse("/" + editionName);
                editTable = find(editPanel, "editTable");
                showEditPanel(isEditMode());
            }
        }
        catch(Exception exception)
        {
            message(exception.getMessage());
            exception.printStackTrace();
        }
    }

    /**
     * Gives focus to the first editor, in column order, whose "enabled" flag is set; outside edit
     * mode, or when none is enabled, focus is unchanged.
     */
    private void focusFirstEnabled()
    {
        if(!isEditMode())
            return;
        int columnCount = getColumnCount();
        for(int column = 0; column < columnCount; column++)
        {
            Object component = getEditComponent(column);
            if(!getBoolean(component, "enabled"))
                continue;
            requestFocus(component);
            break;
        }

    }

    /**
     * Reads an editor as text: a checkbox yields "true" or "false", a combobox the text of its
     * selected item, anything else its "text"; a column without an editor yields "".
     */
    public String getEditText(int column)
    {
        Object component = getEditComponent(column);
        if(component == null)
            return "";
        if(a.getClass(component).equals("checkbox"))
            return String.valueOf(getBoolean(component, "selected"));
        if(a.getClass(component).equals("combobox"))
            return getString(getSelectedItem(component), "text");
        return getString(component, "text");
    }

    public Object getEditComponent(int column)
    {
        return find(editTable, "column" + column);
    }

    /**
     * Sets each editor's enabled state and content from the row's "type" and "readOnly" cells. In
     * secure mode only the "value" editor can be enabled, and only when the type is not read-only
     * and readOnly is "false", with the OK and reset buttons following it. Outside secure mode the
     * "value" editor is disabled and "readOnly" is disabled for read-only types.
     */
    private void setEditCell(Object rowNode, int column, String value)
    {
        boolean enabled = true;
        String type = getModelCellValue(rowNode, "type");
        String readOnly = getModelCellValue(rowNode, "readOnly");
        Object component = getEditComponent(column);
        if(component == null)
            return;
        String columnType = getColumnType(column);
        if(isSecureMode())
            if(columnType.equals("value"))
                if(typeHelper.isTypeReadonly(type) || !readOnly.equals("false"))
                {
                    enabled = false;
                    setBoolean(find(editPanel, "okButton"), "enabled", false);
                    setBoolean(find(editPanel, "resetButton"), "enabled", false);
                } else
                {
                    setBoolean(find(editPanel, "okButton"), "enabled", true);
                    setBoolean(find(editPanel, "resetButton"), "enabled", true);
                }
            else
            {
                enabled = false;
            }
        else
        {
            if(editTable != null)
            {
                setBoolean(find(editPanel, "okButton"), "enabled", true);
                setBoolean(find(editPanel, "resetButton"), "enabled", true);
            }
            if(columnType.equals("readOnly"))
            {
                if(typeHelper.isTypeReadonly(type))
                    enabled = false;
            } else
            if(columnType.equals("value"))
                enabled = false;
        }
        setBoolean(component, "enabled", enabled);
        // A read-only type forces the checkbox on whatever the stored value. A type that
        // typeHelper cannot index selects entry 0, the "value" editor is always cleared, and an
        // empty unitId shows "1".
        if(columnType.equals("readOnly"))
        {
            if(typeHelper.isTypeReadonly(type))
                setBoolean(component, "selected", true);
            else
                setBoolean(component, "selected", value.equals("true"));
        } else
        if(columnType.equals("type"))
        {
            try
            {
                setInteger(component, "selected", typeHelper.getIndex(value));
            }
            catch(Exception exception)
            {
                setInteger(component, "selected", 0);
            }
        } else
        if(columnType.equals("value"))
            setString(component, "text", "");
        else
        if(columnType.equals("unitId"))
        {
            if(value.equals(""))
                setString(component, "text", "1");
            else
                setString(component, "text", value);
        } else
        {
            setString(component, "text", value);
        }
    }

    // Writes a parsed node list back out as indented XML; state 1 or 2 means the opening tag is still unclosed
    private void appendXml(int depth, int state, Object node[], String tagName, StringBuffer out)
        throws Exception
    {
        // Opening tags are indented by depth tabs and closing tags by one less, because children
        // are written at depth + 1; for example an empty "data" element at depth 1 becomes a tab
        // followed by "<data/>".
        StringBuffer indent = new StringBuffer();
        StringBuffer closeIndent = new StringBuffer();
        for(int n = 0; n < depth; n++)
            indent.append("\t");

        for(int n = 0; n < depth - 1; n++)
            closeIndent.append("\t");

        if(node == null)
        {
            if(tagName != null)
            {
                out.append("</");
                out.append(tagName);
                out.append(">\n");
            }
        } else
        if(node[0] == ":class")
        {
            if(node[2] == null)
            {
                out.append(indent);
                out.append("<");
                out.append(node[1]);
                out.append("/>\n");
            } else
            {
                out.append(indent);
                out.append("<");
                out.append(node[1]);
                appendXml(depth + 1, 2, (Object[])node[2], (String)node[1], out);
            }
        } else
        if(node[0] == ":text")
        {
            out.append(">");
            out.append(node[1]);
            appendXml(depth, 3, (Object[])node[2], tagName, out);
        } else
        if(node[0] == ":next")
        {
            if(node[2] != null)
            {
                if(state == 1 || state == 2)
                    out.append(">\n");
                appendXml(depth, 4, (Object[])node[2], tagName, out);
            } else
            if(state == 1 || state == 2)
            {
                out.append("/>\n");
            } else
            {
                out.append(closeIndent);
                out.append("</");
                out.append(tagName);
                out.append(">\n");
            }
            appendXml(depth - 1, 5, (Object[])node[1], null, out);
        } else
        if(node[1] instanceof String)
        {
            out.append(" ");
            out.append(node[0]);
            out.append("=");
            out.append("\"");
            out.append(node[1]);
            out.append("\" ");
            appendXml(depth, 1, (Object[])node[2], tagName, out);
        } else
        if(node[1] instanceof Object[])
        {
            if(state == 1 || state == 2)
                out.append(">\n");
            if(node[2] == null)
            {
                appendXml(depth, 4, (Object[])node[1], null, out);
                out.append(closeIndent);
                out.append("</");
                out.append(tagName);
                out.append(">\n");
            } else
            {
                appendXml(depth, 4, (Object[])node[1], null, out);
                appendXml(depth, 4, (Object[])node[2], tagName, out);
            }
        } else
        {
            // Any other node shape aborts serialization, and callers report the exception.
            throw new Exception("Unknow node" + node[1]);
        }
    }

    /**
     * Commits the edit panel to the selected row after subclass validation, refusing a name,
     * column 0, that another row already uses; passing the row's own index lets a row keep its own
     * name.
     */
    public void execUpdate()
    {
        message("");
        if(tableNode == null)
            return;
        if(!isRowValid())
            return;
        int index = getSelectedIndex(rowList);
        String name = getEditText(0);
        if(containsName(name, index))
        {
            message("Variable " + name + " already existing in the database");
            requestFocus(getEditComponent(0));
            return;
        }
        updateRow(index);
        setLead(rowList, getSelectedItem(rowList));
        requestFocus(rowList);
    }

    /**
     * Compares column 0 of every row with the name and skips skipRow; -1 skips nothing.
     */
    private boolean containsName(String name, int skipRow)
    {
        int rowCount = getRowCount();
        for(int row = 0; row < rowCount; row++)
            if(getModelCellValue(row, 0).equals(name) && row != skipRow)
                return true;

        return false;
    }

    private boolean isEditMode()
    {
        return editMode;
    }

    /**
     * A component inside the edit table is recorded as focus for the edit table itself before the
     * normal focus handling runs.
     */
    public boolean setFocus(Object component)
    {
        if(getParent(component) == editTable)
            focusedComponent = editTable;
        return super.setFocus(component);
    }

    /**
     * Toggles edit mode; when opened, focus goes to the first enabled editor, and when closed,
     * back to the row list. Without a table nothing changes.
     */
    public void showEditPanel()
    {
        if(tableNode == null)
            return;
        editMode = !editMode;
        showEditPanel(editMode);
        if(editMode)
            focusFirstEnabled();
        else
            requestFocus(rowList);
    }

    /**
     * Showing moves rowList into editPanel at position 0 and places editPanel at position 1 of
     * contentPanel, then lays out and loads the selected row; hiding removes both and puts rowList
     * back at position 1 of contentPanel.
     */
    public void showEditPanel(boolean show)
    {
        editMode = show;
        if(!editMode)
        {
            remove(rowList);
            remove(editPanel);
            add(contentPanel, rowList, 1);
        } else
        {
            remove(rowList);
            add(editPanel, rowList, 0);
            add(contentPanel, editPanel, 1);
            doLayout(contentPanel);
            updateLayout();
            loadRowIntoPanel(getSelectedIndex(rowList));
        }
        repaint(contentPanel);
    }

    /**
     * Parses "host:namespace" from the field with the same defaults as save-as and stores both as
     * the current connection. A local host reloads the definitions at once with change-password
     * disabled; any other host first asks for its password, and execLoadSecureAppli then does the
     * reload.
     */
    public void execTcpAddress(Object field)
    {
        message("");
        String address = getString(field, "text");
        StringTokenizer tokenizer = new StringTokenizer(address, ":");
        if(tokenizer.hasMoreTokens())
            host = tokenizer.nextToken().trim();
        else
            host = "localhost";
        if(tokenizer.hasMoreTokens())
            namespaceName = tokenizer.nextToken().trim();
        else
            namespaceName = "namespace.zip";
        if(isSecureMode())
            connect();
        Object changePassword = find("changePassword");
        if(host.equals("localhost"))
        {
            if(changePassword != null)
                setBoolean(changePassword, "enabled", false);
            super.root = loadDefinitions();
            if(super.root == null)
                return;
            createTable("Empty", "default", "1000", 0);
            selectTable(0);
        } else
        {
            showPasswordDialog();
        }
    }

    public void execFocusLostTcpAddress(Object field)
    {
        initHost(applet);
    }

    /**
     * An accepted rate updates both the numeric rate field and the text of the table's "rate"
     * node; a rejected one has already been reverted by verifyRate.
     */
    public void execRate(Object field)
    {
        if(!verifyRate(field))
        {
            return;
        } else
        {
            String text = getString(field, "text");
            rate = Integer.parseInt(text);
            Object rateNode = a.a(tableNode, "rate", 0);
            a.c(rateNode, text);
        }
    }

    /**
     * Leaving the rate field shows the rate stored for the current table, discarding any
     * unaccepted text.
     */
    public void execFocusLostRate(Object field)
    {
        setString(field, "text", getHostRate(tableNode));
    }

    /**
     * Accepts only a whole number above zero: "0", "-5" and "12a" all show the error and restore
     * the stored rate, the first two through the explicit throw and the last through the parse
     * failure.
     */
    public boolean verifyRate(Object field)
    {
        try
        {
            if(Integer.parseInt(getString(field, "text")) <= 0)
                throw new Exception("");
            message("");
            return true;
        }
        catch(Exception exception)
        {
            message("Invalid character, only numeric positive value accepted");
            setString(field, "text", getHostRate(tableNode));
        }
        return false;
    }

    /**
     * Called by execUpdate before any duplicate-name check; returning false abandons the update
     * silently on this side.
     */
    public abstract boolean isRowValid();

    /**
     * Returns the password file location for a host, used by verifyPassword and
     * execChangePassword.
     */
    public abstract String getPasswordFile(String targetHost);
}
