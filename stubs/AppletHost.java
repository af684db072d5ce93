// Stand-in for the browser's part of the applet start: an AppletStub whose document base is
// http://127.0.0.1:PORT/ (the Device's web server on this machine) and whose parameters come from
// the arguments, a frame holding RdeApplet, then init() and start().
// Usage: AppletHost <httpPort> [name=value ...], e.g. AppletHost 8080 secure=true

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Properties;

import com.zentevo.rdelite.RdeApplet;

public class AppletHost implements AppletStub
{

    private URL documentBase;
    private Properties parameters = new Properties();


    public AppletHost(String args[])
        throws Exception
    {
        documentBase = new URL("http", "127.0.0.1", Integer.parseInt(args[0]), "/");
        for(int n = 1; n < args.length; n++)
            parameters.setProperty(args[n].substring(0, args[n].indexOf('=')), args[n].substring(args[n].indexOf('=') + 1));
    }

    public URL getDocumentBase()
    {
        return documentBase;
    }

    public URL getCodeBase()
    {
        return documentBase;
    }

    public String getParameter(String name)
    {
        return parameters.getProperty(name);
    }

    public boolean isActive()
    {
        return true;
    }

    public AppletContext getAppletContext()
    {
        return null;
    }

    public void appletResize(int width, int height)
    {
    }

    public static void main(String args[])
        throws Exception
    {
        RdeApplet applet = new RdeApplet();
        applet.setStub(new AppletHost(args));
        Frame frame = new Frame("RDE applet");
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event)
            {
                System.exit(0);
            }
        });
        frame.add(applet);
        frame.setSize(800, 600);
        applet.init();
        applet.start();
        frame.setVisible(true);
    }
}
