/*
 * Stand-in for usb-serial-for-android, which no registry here serves: a small working replacement
 * with only the members this app calls. A driver wraps one attached USB device and its ports.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {

    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
