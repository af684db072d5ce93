package com.zentevo.rdelite;

import java.applet.Applet;
import java.util.Arrays;

import thinlet.FrameLauncher;

// The editor as it runs: desktop start (main) and, through RdeApplet, the applet
public class RdeLite extends Rde
{

    public RdeLite(Applet applet)
    {
        super(applet);
    }

    public RdeLite()
    {
    }

    public boolean isRowValid()
    {
        if(getEditText(0).trim().length() == 0)
        {
            message("Variable name can't be empty");
            return false;
        }
        try
        {
            Integer.parseInt(getEditText(2));
            Integer.parseInt(getEditText(3));
        }
        catch(NumberFormatException numberformatexception)
        {
            message("Address and unit id must be whole numbers");
            return false;
        }
        return true;
    }

    public String getPasswordFile(String targetHost)
    {
        return getHostDirectory(targetHost) + "password";
    }

    // What both starts do: initialize, and connect to the device in secure mode
    public void start(boolean secure)
    {
        secureMode = secure;
        initialize();
        if(secure)
            connect();
    }

    public static void main(String args[])
    {
        RdeLite rde = new RdeLite();
        rde.start(Arrays.asList(args).contains("secure"));
        new FrameLauncher("RDE", rde, 800, 600);
    }
}
