/*
 * Loads a namespace of tables from a host over HTTP, shows its tables and rows in two Thinlet
 * lists, and keeps the shown table's value cells updated from the device. loadDefinitions fetches
 * and parses namespace.xml. selectTable lists the tables under root in tableList, fills rowList
 * from tableNode, and then passes tableNode to the subclass hooks updateEditPanel and
 * animateEditPanel. Model nodes are Object arrays whose entries form a linked chain, and they are
 * edited through put, insertTag and removeTag. connect opens the device through TypeHelper and
 * starts a timer whose ticks read each row that has a non-empty first cell, in every value column.
 */
package com.zentevo.rdelite;

import java.applet.Applet;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.Timer;

import unnamed.a;
import unnamed.i;

// The viewer: the namespace model, its view, the host it comes from and the device
public abstract class Rdv extends a
{

    /**
     * Stays null when the no-argument constructor is used, as in the desktop start.
     */
    public Applet applet;
    /**
     * The host name used for both the HTTP namespace file and the Modbus connection.
     */
    public String host;
    /**
     * File name joined to the host directory and folder to form the namespace path, giving
     * "/namespace.zip" with the defaults.
     */
    public String namespaceName;
    public Object root;
    /**
     * The shown table's node; reset sets it to null, and refreshValues then skips its reads.
     */
    public Object tableNode;
    public Object tableList;
    public Object rowList;
    public Object contentPanel;
    /**
     * The last of tableList or rowList passed to setFocus; other components never replace it.
     */
    public Object focusedComponent;
    public TypeHelper typeHelper;
    /**
     * Polling delay in milliseconds, default 1000. selectTable replaces it only when the table's
     * rate text parses as an int.
     */
    public int rate;
    public boolean secureMode;
    /**
     * Created once by the first connect and then reused.
     */
    private Timer timer;


    public Rdv(Applet applet)
    {
        // Runs the defaults of the no-argument constructor first, so namespaceName, typeHelper and
        // rate are set before the applet is stored.
        this();
        this.applet = applet;
    }

    public Rdv()
    {
        namespaceName = "namespace.zip";
        typeHelper = new TypeHelper(this);
        rate = 1000;
    }

    public abstract void updateEditPanel(Object source);

    public abstract void animateEditPanel();

    public void loadResource(String path)
    {
        try
        {
            // A parse failure is only printed; the three lookups below still run afterwards.
            add(parse(path));
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        tableList = find("tableList");
        rowList = find("rowList");
        contentPanel = find("contentPanel");
    }

    public Object loadDefinitions()
    {
        // Clears both lists and the shown table before reading, so a failed load leaves an empty
        // view.
        reset();
        initHost(applet);
        try
        {
            InputStream in;
            // With the default directory "/" and folder "", this opens namespace.xml inside
            // "/namespace.zip" on the host. If the zip or the entry is missing, the
            // FileNotFoundException path supplies an empty definitions document, so the host
            // starts with no tables of its own.
            try
            {
                in = new i(host, getHostDirectory(host) + getHostFolder(host) + namespaceName).b("namespace.xml");
            }
            catch(FileNotFoundException filenotfoundexception)
            {
                in = new ByteArrayInputStream("<definitions/>".getBytes());
            }
            return loadTable(in);
        }
        catch(IOException ioexception)
        {
            // Any other I/O failure shows in the message field, and the method returns null
            // instead of a DOM.
            message(ioexception);
        }
        return null;
    }

    public void initHost(Applet applet)
    {
        // The applet argument is not used here; the field shows host and file name, e.g.
        // "localhost:namespace.zip".
        setString(find("tcpAddress"), "text", host + ":" + namespaceName);
    }

    // The handler of the tableList action
    public void tableSelected()
    {
        int index = getSelectedIndex(tableList);
        // A negative index, meaning no item is selected, leaves the view as it is.
        if(index >= 0)
            selectTable(index);
    }

    public void selectTable(int index)
    {
        // tableNode must be set before the row, rate and edit-panel steps below, since each of
        // them reads it.
        tableNode = a.a(root, "table", index);
        // The whole list is rebuilt from the model, and only the item at index is marked selected.
        removeAll(tableList);
        int tableCount = a.a_12(root, "table");
        for(int n = 0; n < tableCount; n++)
        {
            Object item = create("item");
            String name = getModelCellValue(a.a(root, "table", n), "name");
            // Names are stored escaped. &amp; is undone last so that a stored "&amp;lt;" shows as
            // the literal text "&lt;" instead of "<"; "Motors &lt;1&gt; &amp; 2" shows as "Motors
            // <1> & 2".
            name = replace(name, "&lt;", "<");
            name = replace(name, "&gt;", ">");
            setString(item, "text", replace(name, "&amp;", "&"));
            setBoolean(item, "selected", n == index);
            add(tableList, item);
        }

        // Shows the rows of the new table with the first row selected.
        refreshRow(0);
        setString(find("rate"), "text", getHostRate(tableNode));
        try
        {
            // An empty or non-numeric rate keeps the previous polling delay, while the rate field
            // still shows the raw text.
            rate = Integer.parseInt(getHostRate(tableNode));
        }
        catch(NumberFormatException numberformatexception) { }
        updateEditPanel(tableNode);
        animateEditPanel();
    }

    public void reset()
    {
        removeAll(tableList);
        removeAll(rowList);
        tableNode = null;
    }

    public void rowSelected()
    {
        message("");
    }

    public void refreshRow(int index)
    {
        // Rebuilds every row. An index outside 0..rowCount-1 leaves no row selected.
        removeAll(rowList);
        int rowCount = getRowCount();
        int columnCount = getColumnCount();
        for(int row = 0; row < rowCount; row++)
        {
            Object rowItem = create("row");
            for(int column = 0; column < columnCount; column++)
            {
                Object cell = create("cell");
                // Cell order follows the table's column tags, and each cell is unescaped the same
                // way as table names.
                String value = getModelCellValue(row, column);
                value = replace(value, "&lt;", "<");
                value = replace(value, "&gt;", ">");
                setString(cell, "text", replace(value, "&amp;", "&"));
                add(rowItem, cell);
            }

            setBoolean(rowItem, "selected", row == index);
            add(rowList, rowItem);
        }

    }

    public void setViewCellValue(int row, int column, String text)
    {
        // Changes only the shown cell text; the model node is left untouched.
        setString(getItem(getItem(rowList, row), column), "text", text);
    }

    public void setLead(Object list, Object item)
    {
        // Stores the lead item as the list's ":lead" entry, then repaints so the change becomes
        // visible.
        put(list, ":lead", item);
        repaint(list);
    }

    public int getRowCount()
    {
        return a.a_12(tableNode, "data");
    }

    public Object getModelRowNode(int row)
    {
        return a.a(tableNode, "data", row);
    }

    public int getColumnCount()
    {
        return a.a_12(tableNode, "column");
    }

    public String getColumnType(int column)
    {
        // The text of the column tag names the tag read in each data row; column 1 of the test
        // namespace is "type".
        return a.a_11(a.a(tableNode, "column", column));
    }

    public String getModelCellValue(int row, int column)
    {
        return getModelCellValue(getModelRowNode(row), column);
    }

    public String getModelCellValue(Object rowNode, int column)
    {
        return getModelCellValue(rowNode, getColumnType(column));
    }

    public String getModelCellValue(Object rowNode, String columnType)
    {
        // Returns "" when the row node, its tag, or the tag's text is missing, e.g. the value
        // column of a row with no value tag.
        if(rowNode == null)
            return "";
        Object cell = a.a(rowNode, columnType, 0);
        String text = cell == null ? null : a.a_11(cell);
        return text == null ? "" : text;
    }

    public Object createTag(Object parent, String tag)
    {
        return createTag(parent, tag, -1);
    }

    public Object createTag(Object parent, String tag, int index)
    {
        // A fresh node holds only its ":class" entry and an empty chain; insertTag links it into
        // the parent.
        Object node = new Object[] {":class", tag, null};
        insertTag(parent, tag, node, index);
        return node;
    }

    // Puts node among the tags of parent at index; -1 or past the end: last
    public void insertTag(Object parent, String tag, Object node, int index)
    {
        // For a parent with 3 tags and index 1: the node's :next becomes the old tag 1, and old
        // tag 0's :next becomes the node. put matches keys with ==, so the key passed to put is
        // interned to match literal keys.
        int count = a.a_12(parent, tag);
        if(index < 0 || index > count)
            index = count;
        put(node, ":next", a.a(parent, tag, index));
        if(index == 0)
            put(parent, tag.intern(), node);
        else
            put(a.a(parent, tag, index - 1), ":next", node);
    }

    // Appends the entries of a template's chain to parent
    public void insertTag(Object parent, Object chain)
    {
        // Each chain entry is an array {key, value, next}; put overwrites keys the parent already
        // has.
        for(Object entry[] = (Object[])chain; entry != null; entry = (Object[])entry[2])
            put(parent, entry[0], entry[1]);

    }

    public void removeTag(Object parent, String tag, Object node)
    {
        int count = a.a_12(parent, tag);
        // Nodes are matched by identity; a node not among the parent's tags leaves the parent
        // unchanged.
        for(int index = 0; index < count; index++)
            if(a.a(parent, tag, index) == node)
            {
                if(index == 0)
                    put(parent, tag.intern(), a.a(node, ":next", 0));
                else
                    put(a.a(parent, tag, index - 1), ":next", a.a(node, ":next", 0));
                // Clearing the removed node's :next lets it be inserted again without dragging its
                // old siblings along.
                put(node, ":next", null);
                return;
            }

    }

    public Object parseDOM(String path)
        throws IOException
    {
        InputStream in = getClass().getResourceAsStream(path);
        // A missing classpath resource becomes a FileNotFoundException instead of a null stream.
        if(in == null)
            throw new FileNotFoundException("No resource " + path);
        return parseDOM(in);
    }

    public Object loadTable(InputStream in)
        throws IOException
    {
        // The hook loadDefinitions uses to read the namespace stream; here it simply parses the
        // stream.
        return parseDOM(in);
    }

    public String getHostDirectory(String targetHost)
    {
        return "/";
    }

    public String getHostFolder(String targetHost)
    {
        return "";
    }

    public String getHostRate(Object table)
    {
        // Returns the text of the table's "rate" tag, or "" when the tag is missing.
        return getModelCellValue(table, "rate");
    }

    public String getTcpAddress()
    {
        return host;
    }

    public String getDefaultEdition()
    {
        return "edition.xml";
    }

    public String replace(String s, String from, String to)
    {
        // Replaces every literal occurrence; no patterns are used.
        return s.replace(from, to);
    }

    public void message(String text)
    {
        setString(find("message"), "text", text);
    }

    public void message(Exception exception)
    {
        message(exception.toString());
    }

    public boolean setFocus(Object component)
    {
        // Only the two lists are remembered, so focusing any other component keeps the last list
        // as the focused one.
        if(component == tableList || component == rowList)
            focusedComponent = component;
        return requestFocus(component);
    }

    public Object getFocusedComponent()
    {
        return focusedComponent;
    }

    // Lays the component out again at the next paint
    public void doLayout(Object component)
    {
        Rectangle bounds = (Rectangle)a.a(component, "bounds", 0);
        // Abs keeps the width negative over repeated calls instead of flipping its sign back.
        if(bounds != null)
            bounds.width = -Math.abs(bounds.width);
    }

    public void updateLayout()
    {
        repaint();
    }

    public boolean isSecureMode()
    {
        return secureMode;
    }

    // Opens the device at host and, once, starts reading the shown table's values every rate ms
    public void connect()
    {
        try
        {
            // A failed connection only shows in the message field; the timer still starts, and
            // later ticks report their read failures.
            typeHelper.connect(host);
        }
        catch(Exception exception)
        {
            message(exception);
        }
        // Later calls reconnect TypeHelper but keep the first timer, whose delay follows rate on
        // each tick.
        if(timer == null)
        {
            timer = new Timer(rate, event -> refreshValues());
            timer.start();
        }
    }

    private void refreshValues()
    {
        // A rate changed by selectTable applies from the next tick on.
        timer.setDelay(rate);
        if(tableNode == null)
            return;
        int columnCount = getColumnCount();
        for(int column = 0; column < columnCount; column++)
        {
            // Only columns whose tag is "value" are read from the device; the other columns come
            // from the namespace.
            if(!getColumnType(column).equals("value"))
                continue;
            int rowCount = getRowCount();
            for(int row = 0; row < rowCount; row++)
                if(!getModelCellValue(row, 0).equals(""))
                    try
                    {
                        setViewCellValue(row, column, typeHelper.read(getModelRowNode(row)));
                    }
                    catch(Exception exception)
                    {
                        // The first failure is shown, and the rest of this tick's reads are
                        // dropped; the next tick tries again.
                        message(exception);
                        return;
                    }

        }

    }
}
