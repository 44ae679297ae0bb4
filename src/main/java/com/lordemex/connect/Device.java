/*
 * Wraps one USB device for the native side. open() gets a connection through UsbManager. After a
 * successful open, the getters return the connection's file descriptor, the serial number, the
 * device's text form and two bytes of the raw descriptor as the major and minor version. Before
 * that they return the constructor defaults: -1, 0 and empty strings. close() releases the
 * connection so that a later open() creates a new one, while a second open() without close keeps
 * the first connection.
 */
package com.lordemex.connect;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public class Device
{
    private UsbManager          m_manager;
    private UsbDevice           m_device;
    private UsbDeviceConnection m_connection;
    private UsbInterface        m_interface;
    /**
     * Stays -1 until open succeeds; close does not reset it, so it keeps the last value.
     */
    private int                 m_file_descriptor;
    private int                 m_version_major;
    private int                 m_version_minor;
    private String              m_object_representation;
    private String              m_serial_number;

    public Device(UsbManager manager, UsbDevice device)
    {
        m_manager = manager;
        m_device = device;
        m_connection = null;
        m_interface = null;

        m_file_descriptor = -1;

        m_version_major = 0;
        m_version_minor = 0;

        m_object_representation = "";
        m_serial_number = "";
    }

    public int fileDescriptor()
    {
        return m_file_descriptor;
    }

    public int versionMajor()
    {
        return m_version_major;
    }

    public int versionMinor()
    {
        return m_version_minor;
    }

    @Override
    public String toString()
    {
        return m_object_representation;
    }

    public int deviceId()
    {
        // Reads the live UsbDevice, so it works before open; a null device makes it throw
        // NullPointerException.
        return m_device.getDeviceId();
    }

    public String serialNumber()
    {
        return m_serial_number;
    }

    private boolean init()
    {
        if ((m_device == null ) || (m_manager == null))
            return false;

        // An existing connection makes init return true without reopening, so repeated open calls
        // share one connection.
        if (m_connection != null)
        {
            return true;
        }

        m_connection = m_manager.openDevice(m_device);

        if (m_connection == null)
        {
            return false;
        }

        // A device with no interfaces is refused and its connection is closed and cleared, so a
        // later open starts again from scratch.
        if (m_device.getInterfaceCount() == 0)
        {
            m_connection.close();
            m_connection = null;
            return false;
        }

        m_serial_number = m_device.getSerialNumber();

        // Only the first interface is kept, and it is not claimed here.
        m_interface = m_device.getInterface(0);

        m_object_representation = m_device.toString();

        m_file_descriptor = m_connection.getFileDescriptor();

        byte[] raw_descriptor = m_connection.getRawDescriptors();

        // Byte 13 becomes the major version and byte 12 the minor. A descriptor shorter than 14
        // bytes throws.
        m_version_major = raw_descriptor[13] & 0xff;
        // The & 0xff stops sign extension, so a byte of 0x80 gives 128 rather than -128.
        m_version_minor = raw_descriptor[12] & 0xff;

        return true;
    }

    public boolean open()
    {
        return init();
    }

    public void close()
    {
        // Closing a device that was never opened, or is already closed, does nothing.
        if (m_connection == null)
            return;
        else
        {
            // Clearing the connection is what lets the next open() reach openDevice again, because
            // init only opens when it is null.
            m_connection.close();
            m_connection = null;
            m_interface = null;
        }
    }
}
