/*
 * Sends text lines or raw bytes to a serial device and reads text lines back through the gnu.io
 * serial API. Each public call first runs open, which picks a device by eq.hardwareType and has
 * init find and configure it in the shared static port, then does its I/O and closes the port.
 * Byte-array sends are paced per hardware type: ARMBOX flushes every byte, DEFAULT spins between
 * bytes and WINDOWS sends without pause.
 */
package com.example.firstsample;

import com.example.eq.eq;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Enumeration;

/**
 * Static helper for one serial port; each write and readLine opens the port itself, sends or
 * reads, then closes it, so only one port is open at a time through this class.
 */
public class serial {
    /**
     * Replaced by each init; close leaves the reference set, so it points at the last opened port.
     */
    private static SerialPort port = null;

    /**
     * Uses the first serial-type identifier whose name equals portName; if none does, the process
     * exits with status 1 rather than throwing. open waits up to 10000 ms, then the line is set to
     * baudRate, 8 data bits, 2 stop bits and no parity.
     */
    private static void init(String portName,int baudRate) throws Throwable {
        @SuppressWarnings("rawtypes")
        Enumeration portList = CommPortIdentifier.getPortIdentifiers();
        CommPortIdentifier portId = null;

        while (portList.hasMoreElements()) {
            CommPortIdentifier pid = (CommPortIdentifier) portList
                    .nextElement();

            if (pid.getPortType() == CommPortIdentifier.PORT_SERIAL
                    && pid.getName().equals(portName)) {
                portId = pid;
                break;
            }
        }

        if (portId == null) {
            System.err.println("Could not find serial port " + portName);
            System.exit(1);
        }

        port = (SerialPort) portId.open("name",
                10000);
        port.setSerialPortParams(baudRate,
                SerialPort.DATABITS_8, SerialPort.STOPBITS_2,
                SerialPort.PARITY_NONE);
    }

    public static void write(String str) throws Throwable{
        open();
        PrintStream os = new PrintStream(port.getOutputStream(), true);
        os.print(str);
        // CR LF is written explicitly so the line ending does not follow the platform separator as
        // println would.
        os.print("\r\n");
        os.close();
        serial.close();
    }

	/**
	 * Opens the port of the hardware type, for a write or a line.
	 */
	private static void open() throws Throwable {
		// Every device runs at 115200 baud; WINDOWS and ARMBOX also wait one second after opening.
		if(eq.hardwareType == eq.HardwareType.DEFAULT) {
			serial.init("/dev/ttyS0",115200);
		} else if (eq.hardwareType == eq.HardwareType.WINDOWS) {
			serial.init("COM16",115200);
			Thread.sleep(1000);
		} else if (eq.hardwareType == eq.HardwareType.ARMBOX) {
			serial.init("/dev/ttyUSB0",115200);
			Thread.sleep(1000);

		}
	}

	public  static void write(byte[] fileContents) throws Throwable {

		open();
	    PrintStream os = new PrintStream(port.getOutputStream(), true);

        // PrintStream autoflush reacts only to a newline byte on write(int), so ARMBOX flushes
        // before the loop, after each byte and after the loop to push every byte out as soon as it
        // is written.
        if (eq.hardwareType == eq.HardwareType.ARMBOX) {
            os.flush();
        }

        long product = 630;
        long factor = 260;
		for(int i=0;i <fileContents.length;i++) {
			os.write(fileContents[i]);

            // On DEFAULT each byte is followed by 10000 × 10 passes of 36 assignments, 3,600,000
            // in all, so the pause scales with CPU speed rather than a set time.
            if(eq.hardwareType == eq.HardwareType.ARMBOX) {
                os.flush();
            } else  if(eq.hardwareType == eq.HardwareType.DEFAULT){
                // Busy-wait delay between bytes
                for (int k = 0; k < 10000; k++) {
                    for (int l = 0; l < 10; l++) {
                        product = factor * 2;
                        product = factor * 2;
                        product = factor * 2;
                        product = factor * 2;
                        product = factor * 2;
                        product = factor * 2;
                        product = factor * 2;
                        product = factor * 2;
                        product = factor * 2;
                        product = factor * 2;
                        product = factor * 2;
                        product = factor * 2;
                        product = factor * 2;
                        product = factor * 2;
                        product = factor * 2;
                        product = factor * 2;
                        product = factor * 2;
                        product = factor * 2;
                        product = factor * 2;
                        product = factor * 2;
                        product = factor * 2;
                        product = factor * 2;
                        product = factor * 2;
                        product = factor * 2;
                        product = factor * 2;
                        product = factor * 2;
                        product = factor * 2;
                        product = factor * 2;
                        product = factor * 2;
                        product = factor * 2;
                        product = factor * 2;
                        product = factor * 2;
                        product = factor * 2;
                        product = factor * 2;
                        product = factor * 2;
                        product = factor * 2;
                    }
                }
            }
		}


        if (eq.hardwareType == eq.HardwareType.ARMBOX) {
            os.flush();
        }

        os.close();

	    // The port is always closed after a full byte-array send.
	    serial.close();

	}

	public static String readLine() throws Throwable {
		open();
	    BufferedReader is = new BufferedReader(new InputStreamReader(
	    port.getInputStream()));
	    // Blocks until a line terminator arrives and returns the text without it, or null if the
	    // stream ends first.
	    String response = is.readLine();
	    is.close();
	    serial.close();
	    return response;
	}

	private static void close()
	{
	    if (port != null) {
	        port.close();
	    }
	}

}
