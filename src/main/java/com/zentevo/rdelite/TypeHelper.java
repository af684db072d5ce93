/*
 * Reads and writes one coil, discrete input or register per row over a j2mod Modbus TCP
 * connection. The row's type, unitId and address come through the viewer's cell lookups. connect
 * must run first, since master is null until then. Only coil and holdingRegister rows whose
 * readOnly text is exactly "false" can be written.
 */
package com.zentevo.rdelite;

import com.ghgande.j2mod.modbus.facade.ModbusTCPMaster;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

// The variable types and their access to the device, over Modbus TCP (port: system property rde.modbusPort, default 502)
public class TypeHelper
{

    /**
     * The order sets the index used by read's switch: 0 coil, 1 discreteInput, 2 inputRegister, 3
     * holdingRegister.
     */
    public static final String types[] = {
        "coil", "discreteInput", "inputRegister", "holdingRegister"
    };
    private Rdv viewer;
    /**
     * Replaced on each connect; the earlier connection is disconnected first.
     */
    private ModbusTCPMaster master;


    public TypeHelper(Rdv viewer)
    {
        this.viewer = viewer;
    }

    public int getIndex(String type)
        throws Exception
    {
        for(int index = 0; index < types.length; index++)
            if(types[index].equals(type))
                return index;

        // An empty or misspelled type gives this exception instead of an index.
        throw new Exception("Unknown type " + type);
    }

    public boolean isTypeReadonly(String type)
    {
        return type.equals("discreteInput") || type.equals("inputRegister");
    }

    public void connect(String host)
        throws Exception
    {
        if(master != null)
            master.disconnect();
        // The tests set rde.modbusPort to a free local port; otherwise the standard Modbus port
        // 502 is used.
        master = new ModbusTCPMaster(host, Integer.getInteger("rde.modbusPort", 502));
        master.connect();
    }

    // The value of the row's variable on the device
    public String read(Object rowNode)
        throws Exception
    {
        // A unitId or address that is not numeric throws NumberFormatException, which
        // refreshValues catches as an Exception.
        int unitId = Integer.parseInt(viewer.getModelCellValue(rowNode, "unitId"));
        int address = Integer.parseInt(viewer.getModelCellValue(rowNode, "address"));
        // Each read asks for exactly one item. Bits come back as "true" or "false" and registers
        // as a decimal number.
        switch(getIndex(viewer.getModelCellValue(rowNode, "type")))
        {
        case 0:
            return String.valueOf(master.readCoils(unitId, address, 1).getBit(0));
        case 1:
            return String.valueOf(master.readInputDiscretes(unitId, address, 1).getBit(0));
        case 2:
            return String.valueOf(master.readInputRegisters(unitId, address, 1)[0].getValue());
        }
        // Reached only for index 3, holdingRegister, since getIndex throws for any other type.
        return String.valueOf(master.readMultipleRegisters(unitId, address, 1)[0].getValue());
    }

    public void write(Object rowNode, String value)
        throws Exception
    {
        String type = viewer.getModelCellValue(rowNode, "type");
        // Validates the type first, so an unknown type reports "Unknown type" before the read-only
        // check.
        getIndex(type);
        // A missing readOnly cell reads as "" and so counts as read only; the test's p3
        // (inputRegister, readOnly true) is refused, while p1 (holdingRegister, false) is allowed.
        if(isTypeReadonly(type) || !viewer.getModelCellValue(rowNode, "readOnly").equals("false"))
            throw new Exception("Variable " + viewer.getModelCellValue(rowNode, "name") + " is read only");
        int unitId = Integer.parseInt(viewer.getModelCellValue(rowNode, "unitId"));
        int address = Integer.parseInt(viewer.getModelCellValue(rowNode, "address"));
        if(type.equals("coil"))
        {
            // Only the exact lower-case words are accepted.
            if(!value.equals("true") && !value.equals("false"))
                throw new Exception("Invalid value, true or false expected");
            master.writeCoil(unitId, address, value.equals("true"));
        } else
        {
            int number;
            try
            {
                number = Integer.parseInt(value);
            }
            catch(NumberFormatException numberformatexception)
            {
                throw new Exception("Invalid value, whole number expected");
            }
            // Any value that parses as an int is passed to the register as it is.
            master.writeSingleRegister(unitId, address, new SimpleRegister(number));
        }
    }
}
