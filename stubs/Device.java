// Stand-in for the Modbus TCP device, on this machine: its web server (GET and PUT of the files of a
// folder: namespace.zip, password) and its Modbus TCP slave for unit 1 (coils, discrete inputs,
// input registers and holding registers, 100 of each, all 0 at start; what is written is kept).
// Usage: Device <folder> <httpPort> <modbusPort>

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.ghgande.j2mod.modbus.procimg.SimpleDigitalIn;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalOut;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.sun.net.httpserver.HttpServer;

/**
 * Fills the unit-1 image with 100 zero entries of each kind, then starts both servers in the
 * constructor, bound to loopback only, and close() stops them.
 */
public class Device
{

    public final SimpleProcessImage image = new SimpleProcessImage(1);
    private HttpServer server;
    private ModbusSlave slave;


    public Device(File folder, int httpPort, int modbusPort)
        throws Exception
    {
        for(int n = 0; n < 100; n++)
        {
            image.addDigitalOut(new SimpleDigitalOut());
            image.addDigitalIn(new SimpleDigitalIn());
            image.addInputRegister(new SimpleInputRegister(0));
            image.addRegister(new SimpleRegister(0));
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if(exchange.getRequestMethod().equals("PUT"))
            {
                try(InputStream in = exchange.getRequestBody())
                {
                    Files.write(file.toPath(), in.readAllBytes());
                }
                // A length of -1 tells HttpServer that no response body follows.
                exchange.sendResponseHeaders(204, -1);
            } else
            if(file.isFile())
            {
                byte bytes[] = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, bytes.length);
                try(OutputStream out = exchange.getResponseBody())
                {
                    out.write(bytes);
                }
            } else
            {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        slave = ModbusSlaveFactory.createTCPSlave(loopback, modbusPort, 5, false);
        slave.addProcessImage(1, image);
        slave.open();
    }

    public void close()
    {
        server.stop(0);
        ModbusSlaveFactory.close(slave);
    }

    public static void main(String args[])
        throws Exception
    {
        new Device(new File(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        System.out.println("Device: http on port " + args[1] + ", Modbus TCP on port " + args[2] + ", folder " + args[0]);
    }
}
