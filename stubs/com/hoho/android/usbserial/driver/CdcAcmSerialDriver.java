/*
 * Stand-in for usb-serial-for-android, which no registry here serves: a small working replacement
 * with only the members this app calls. A CDC-ACM device has one port: it claims the interface
 * with a bulk IN and a bulk OUT endpoint, writes with bulkTransfer, reads through a UsbRequest and
 * sets the line coding with a control transfer.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class CdcAcmSerialDriver implements UsbSerialDriver {

    private static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | 0x01;
    private static final int SET_LINE_CODING = 0x20;

    private final UsbDevice device;
    private final List<UsbSerialPort> ports;

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
        this.ports = Collections.<UsbSerialPort>singletonList(new CdcAcmSerialPort());
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    private class CdcAcmSerialPort implements UsbSerialPort {
        private UsbDeviceConnection connection;
        private UsbInterface dataInterface;
        private UsbEndpoint readEndpoint, writeEndpoint;
        private UsbRequest readRequest;
        private int controlIndex;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) throw new IOException("Already open");
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                final UsbInterface intf = device.getInterface(i);
                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) controlIndex = intf.getId();
                UsbEndpoint in = null, out = null;
                for (int j = 0; j < intf.getEndpointCount(); j++) {
                    final UsbEndpoint ep = intf.getEndpoint(j);
                    if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep;
                    else out = ep;
                }
                if (dataInterface == null && in != null && out != null) {
                    dataInterface = intf;
                    readEndpoint = in;
                    writeEndpoint = out;
                }
            }
            if (dataInterface == null) throw new IOException("No interface with bulk IN and OUT endpoints");
            if (!connection.claimInterface(dataInterface, true)) throw new IOException("Could not claim interface");
            readRequest = new UsbRequest();
            if (!readRequest.initialize(connection, readEndpoint)) throw new IOException("Could not start reading");
            this.connection = connection;
        }

        @Override
        public void close() throws IOException {
            if (connection == null) return;
            readRequest.close();
            connection.releaseInterface(dataInterface);
            connection.close();
            connection = null;
            dataInterface = null;
        }

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            if (connection == null) throw new IOException("Not open");
            final ByteBuffer buffer = ByteBuffer.wrap(dest);
            if (!readRequest.queue(buffer)) throw new IOException("Could not queue read request");
            try {
                if (connection.requestWait(timeoutMillis) == null) throw new IOException("Read request failed");
            } catch (TimeoutException e) {
                readRequest.cancel();
                return 0;
            }
            return buffer.position();
        }

        @Override
        public int write(byte[] src, int timeoutMillis) throws IOException {
            if (connection == null) throw new IOException("Not open");
            final int written = connection.bulkTransfer(writeEndpoint, src, src.length, timeoutMillis);
            if (written < 0) throw new IOException("Write failed");
            return written;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            if (connection == null) throw new IOException("Not open");
            // Any stop-bits value other than STOPBITS_1 becomes code 2 here, and nothing is
            // range-checked. usb-serial-for-android sends 1 for one and a half stop bits and
            // throws IllegalArgumentException for unknown stop bits or a non-positive baud rate.
            final byte[] lineCoding = {
                    (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    (byte) (stopBits == STOPBITS_1 ? 0 : 2), (byte) parity, (byte) dataBits};
            if (connection.controlTransfer(USB_RT_ACM, SET_LINE_CODING, 0, controlIndex,
                    lineCoding, lineCoding.length, 5000) < 0) {
                throw new IOException("Could not set line coding");
            }
        }
    }
}
