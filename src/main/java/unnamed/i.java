/*
 * Wraps an HTTP URL built from a host, the port from rde.httpPort and a path. The file can be
 * fetched as text, PUT as text, PUT as a one-entry zip, or opened as one entry of a fetched zip.
 * Each call opens its own connection, and writes fail with an IOException when the status code is
 * 300 or above.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

// A file on a host, read and written over HTTP (port: system property rde.httpPort, default 80)
public class i
{

    private URL url;

    public i(String host, String path)
        throws MalformedURLException
    {
        url = new URL("http", host, Integer.getInteger("rde.httpPort", 80), path);
    }

    // The file as text
    public String a()
        throws IOException
    {
        // The body is read whole and decoded with the platform default charset; the stream is
        // closed even when reading fails.
        InputStream in = url.openStream();
        try
        {
            return new String(in.readAllBytes());
        }
        finally
        {
            in.close();
        }
    }

    public void a(String text)
        throws IOException
    {
        // Encodes with the platform default charset, unlike the zip writer below, which uses
        // UTF-8.
        put(text.getBytes());
    }

    // Writes the file as a zip holding the one entry
    public void a(String entry, StringBuffer text)
        throws IOException
    {
        // The whole zip is built in memory.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry(entry));
        zip.write(text.toString().getBytes("utf-8"));
        // Closing the zip writes its trailing directory, so it must come before toByteArray.
        zip.close();
        put(bytes.toByteArray());
    }

    // The entry of the zip file, to be read
    public InputStream b(String entry)
        throws IOException
    {
        // On a match the zip stream is returned positioned at that entry, and the caller then owns
        // it and closes it.
        ZipInputStream zip = new ZipInputStream(url.openStream());
        for(ZipEntry zipEntry = zip.getNextEntry(); zipEntry != null; zipEntry = zip.getNextEntry())
            if(zipEntry.getName().equals(entry))
                return zip;

        // A missing entry closes the stream and throws FileNotFoundException, which
        // loadDefinitions turns into an empty namespace.
        zip.close();
        throw new FileNotFoundException(entry + " not in " + url);
    }

    private void put(byte bytes[])
        throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setRequestMethod("PUT");
        // Output must be enabled before getOutputStream can send the request body.
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(bytes);
        out.close();
        // Reading the code completes the request; redirects and errors at 300 or above fail the
        // write.
        int code = connection.getResponseCode();
        if(code >= 300)
            throw new IOException("HTTP " + code + " writing " + url);
    }
}
