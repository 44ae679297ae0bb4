/*
 * Handles USB permission requests one device at a time. push adds devices to a queue. process asks
 * UsbManager for permission on the head of the queue using a single PendingIntent broadcast. The
 * handler for that broadcast calls pop and setDeviceProcessed and then calls process again for the
 * next device. m_permissionRequested marks an outstanding request, and pop removes a device only
 * while it is set. A cache of processed devices blocks re-queueing until clearCache, and
 * intentFilter supplies the attach, detach and permission actions that DeviceManager registers
 * for.
 */
package com.lordemex.connect;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Objects;
import java.util.Vector;

public class DevicePermissionManager
{
    public  static final String                     ACTION_USB_PERMISSION           = "com.lordemex.displaxconnect.USB_PERMISSION";

    private UsbManager                              m_usbManager;
    private IntentFilter                            m_filter;

    private  boolean                                m_permissionRequested;
    private  Intent                                 m_intent;
    private  PendingIntent                          m_permissionIntent;

    /**
     * push appends and process only looks at index 0, so devices are asked about in the order they
     * arrive.
     */
    private  Vector<UsbDevice>                      m_deviceQueue                   = new Vector<UsbDevice>();
    /**
     * Membership is tested with UsbDevice.equals through contains; any device in here is refused
     * by push.
     */
    private  Vector<UsbDevice>                      m_device_cache                  = new Vector<UsbDevice>();

    public DevicePermissionManager(Context context)
    {
        m_usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        m_permissionRequested = false;

        m_filter = new IntentFilter();
        m_filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        m_filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        m_filter.addAction(ACTION_USB_PERMISSION);

        m_intent = new Intent(ACTION_USB_PERMISSION);
        m_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // This single PendingIntent is reused for every request; the system adds the device and
        // the grant flag to the broadcast it sends back.
        m_permissionIntent = PendingIntent.getBroadcast(context, 0, m_intent, 0);
    }

    public IntentFilter intentFilter()
    {
        return m_filter;
    }

    public void push(UsbDevice device)
    {
        // add device to queue if it's a new never processed before
        if (DeviceManager.isDeviceSupported(device))
        {
            if (!(isDeviceInQueue(device) || deviceProcessed(device)))
            {
                m_deviceQueue.add(device);
            }
        }
    }

    public void pop(UsbDevice device)
    {
        // remove device from queue
        if (m_deviceQueue.isEmpty())
            return;

        // When no request is outstanding, nothing is removed from the queue.
        if (!m_permissionRequested) return;

        // remove returns true for as long as an equal entry is left, so this loop deletes every
        // copy of the device, not just the first.
        while (m_deviceQueue.remove(device))
        {
        }

        m_permissionRequested = false;

        setDeviceProcessed(device);
    }


    public  boolean isDeviceInQueue(UsbDevice device)
    {
        if (m_deviceQueue.isEmpty() || device == null)
            return false;

        String serialNumber = device.getSerialNumber();

        int deviceId = device.getDeviceId();

        for (int i = 0; i < m_deviceQueue.size(); ++i)
        {
            // Both the serial number and the device id must match. Two null serials are equal.
            if (Objects.equals(serialNumber, m_deviceQueue.get(i).getSerialNumber()) && (m_deviceQueue.get(i).getDeviceId() == deviceId))
                return true;
        }
        return false;
    }

    public boolean  permissionGranted(Intent intent)
    {
        // A missing extra counts as a refusal.
        return intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
    }

    public  boolean hasPermission(UsbDevice device)
    {
        return m_usbManager.hasPermission(device);
    }

    public   void   process(boolean request)
    {
        // request permission for the first queued device if needed
        if (m_deviceQueue.isEmpty())
            return;

        UsbDevice device = m_deviceQueue.get(0);

        if (device == null)
            return;

        // When request is false and the head already has permission, no request is sent, the
        // device stays queued and the flag is left as it was.
        if (request || !hasPermission(device))
        {
            m_usbManager.requestPermission(device, m_permissionIntent);
            m_permissionRequested = true;
        }
    }

    public   void   setDeviceProcessed(UsbDevice device)
    {
        if (!deviceProcessed(device))
        {
            m_device_cache.add(device);
        }
    }

    public  boolean deviceProcessed(UsbDevice device)
    {
        return m_device_cache.contains(device);
    }

    public   void   clearCache()
    {
        m_device_cache.clear();
    }
}
