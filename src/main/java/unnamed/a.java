package unnamed;

import thinlet.Thinlet;

// The toolkit class: Thinlet with the helpers that walk its DOM nodes
public class a extends Thinlet
{

    // The index-th child tag key of node, or null
    public static Object a(Object node, String key, int index)
    {
        return getDOMNode(node, key, index);
    }

    public static String a_11(Object node)
    {
        return getDOMText(node);
    }

    public static int a_12(Object node, String key)
    {
        return getDOMCount(node, key);
    }

    public static void c(Object node, String text)
    {
        put(node, ":text", text);
    }

    // Sets the key's entry of a node, kept before its ":next" entry; a null value removes it
    protected static void put(Object node, Object key, Object value)
    {
        Object previous[] = (Object[])node;
        Object entry[] = (Object[])previous[2];
        while(entry != null && entry[0] != key && entry[0] != ":next")
        {
            previous = entry;
            entry = (Object[])entry[2];
        }
        if(entry != null && entry[0] == key)
        {
            if(value == null)
                previous[2] = entry[2];
            else
                entry[1] = value;
        } else
        if(value != null)
            previous[2] = new Object[] {key, value, entry};
    }
}
