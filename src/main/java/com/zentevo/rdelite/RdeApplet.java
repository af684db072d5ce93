package com.zentevo.rdelite;

import java.applet.Applet;
import java.awt.BorderLayout;

// The applet start: the editor on the host of the document base; secure mode with the parameter secure=true
public class RdeApplet extends Applet
{

    public void init()
    {
        RdeLite rde = new RdeLite(this);
        setLayout(new BorderLayout());
        add(rde, BorderLayout.CENTER);
        rde.start("true".equals(getParameter("secure")));
    }
}
