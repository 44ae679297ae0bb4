/*
 * Tracks supported USB devices, chosen by a fixed vendor id and keyed by device id, and reports
 * each one to native code through notifyDeviceAttached and notifyDeviceDetached. start() registers
 * the receiver for attach, detach and permission broadcasts, which handleIntent sends to a handler
 * for each. A handler opens a device at once when permission is already held; otherwise it queues
 * the device in DevicePermissionManager, which asks for permission one device at a time and
 * replies with the permission broadcast. pause reports every tracked device as detached but keeps
 * its connection, and resume drops the devices that are gone and reports the rest as attached
 * again. The intent handlers synchronize on this instance.
 */
package com.lordemex.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DeviceManager extends BroadcastReceiver
{
    /**
     * This is static, but only configure in the constructor sets it, so isDeviceSupported compares
     * against 0 until a DeviceManager has been constructed.
     */
    private static int                  m_vendor_id;
    private static final String         TAG = " --> DM <--  DeviceManager";

    private Context                     m_context;
    /**
     * An entry is stored only after its Device opened successfully, keyed by that device's id.
     */
    private HashMap<Integer, Device>    m_devices;
    private DevicePermissionManager     m_permissionManager;
    private UsbManager                  m_usbManager;
    /**
     * Lets start register the receiver only once and stop unregister it only while registered;
     * unregistering an unregistered receiver throws IllegalArgumentException.
     */
    private boolean                     m_started;

    public DeviceManager(Context context)
    {
        m_context = context;

        m_devices = new HashMap<Integer, Device>();

        m_permissionManager = new DevicePermissionManager(m_context);

        m_usbManager = (UsbManager) m_context.getSystemService(Context.USB_SERVICE);

        m_started = false;

        configure();

        Log.i(TAG, "Creating LORDEMEX Service");
    }

    public boolean started()
    {
        return m_started;
    }

    private void configure()
    {
        m_vendor_id = 0x226e;
    }

    public static boolean isDeviceSupported(UsbDevice device)
    {
        if (device == null)
            return false;

        if (device.getVendorId() == m_vendor_id)
            return true;

        return false;
    }

    /**
     * Matches by serial number, so a device that reappears under a new id still counts as known. A
     * device without a serial matches none.
     */
    private boolean hasDevice(UsbDevice device)
    {
        if (device == null)
            return false;

        String serialNumber = device.getSerialNumber();

        for(Map.Entry<Integer, Device> entry : m_devices.entrySet())
        {
            if ((serialNumber != null) && serialNumber.equals(entry.getValue().serialNumber()))
                return true;
        }
        return false;
    }

    /**
     * Unlike hasDevice, this matches by device id, so it also recognises devices that have no
     * serial number.
     */
    private boolean hasDeviceId(UsbDevice device)
    {
        if (device == null)
            return false;

        int deviceId = device.getDeviceId();

        for(Map.Entry<Integer, Device> entry : m_devices.entrySet())
        {
            if (entry.getValue().deviceId() == deviceId)
                return true;
        }
        return false;
    }

    public void start()
    {
        if (m_started == false)
        {
            Log.i(TAG, "Start");

            m_context.registerReceiver(this, m_permissionManager.intentFilter());
            m_started = true;
        }
    }

    public void stop()
    {
        if (m_started)
        {
            m_started = false;
            m_context.unregisterReceiver(this);
        }
    }

    private  void addDevice(UsbDevice device)
    {
        Log.i(TAG, "addDevice");

        // A device already tracked by id keeps its connection, so no second one is opened.
        if (isDeviceSupported(device) && !hasDeviceId(device))
        {
            Device dev = new Device(m_usbManager, device);

            // If open fails, the Device is discarded and nothing is reported; a later attach
            // broadcast or search can try again.
            if (dev.open())
            {
                m_devices.put(dev.deviceId(), dev);

                // The entry stays in the map with its connection open, so the descriptor handed to
                // native code stays open until removeDevice closes it.
                notifyDeviceAttached(dev.fileDescriptor(), device.toString(), dev.versionMajor(), dev.versionMinor());
            }
        }
    }

    private void removeDevice(UsbDevice device, boolean reset_manager_flag)
    {
        if (device == null)
            return;

        // A device id that is not tracked gives null, and the overload below then returns without
        // doing anything.
        removeDevice(m_devices.get(device.getDeviceId()), reset_manager_flag);
    }

    private void removeDevice(Device device, boolean reset_manager_flag)
    {
        if (device == null)
            return;

        if (m_devices.containsKey(device.deviceId()))
        {
            notifyDeviceDetached(device.fileDescriptor());

            // When the flag is false, as in pause, native code is told the device is detached, but
            // the connection and the map entry stay, so resume can announce the same descriptor
            // again.
            if (reset_manager_flag)
            {
                device.close();

                m_devices.remove(device.deviceId());
            }
        }
    }

    public void pause()
    {
        for(Map.Entry<Integer, Device> device : m_devices.entrySet())
        {
            // Passing false keeps the map unchanged during iteration; removing entries here would
            // throw ConcurrentModificationException.
            removeDevice(device.getValue(), false);
        }
    }

    public void resume()
    {
        // detect usb connected devices
        HashMap<String, UsbDevice> list = m_usbManager.getDeviceList();

        // Clearing the processed cache lets push queue devices again, including ones whose
        // permission was earlier refused.
        m_permissionManager.clearCache();

        // An explicit iterator is used so that iterator.remove can delete entries in the middle of
        // the loop without a ConcurrentModificationException.
        Iterator<Map.Entry<Integer, Device>> iterator = m_devices.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry<Integer, Device> device = iterator.next();
            int deviceId = device.getValue().deviceId();
            boolean found = false;

            for(Map.Entry<String, UsbDevice> usb_device : list.entrySet())
            {
                if (deviceId == usb_device.getValue().getDeviceId())
                {
                    found = true;
                    break;
                }
            }
            if (found == false)
            {
                // device is removed
                device.getValue().close();
                // No detach is reported here; pause has already reported every tracked device.
                iterator.remove();
            }
        }

        // Only the surviving tracked devices are announced; new devices are added only by a search
        // or an attach broadcast.
        for(Map.Entry<Integer, Device> device : m_devices.entrySet())
        {
            Device d = device.getValue();

            notifyDeviceAttached( d.fileDescriptor(), d.toString(), d.versionMajor(), d.versionMinor());
        }
    }

    public void queueSearchDevices()
    {
        // new Handler() binds to the calling thread's Looper, so the caller's thread must have
        // one; searchDevices then runs on that thread one second later.
        final Handler h = new Handler();

        final int delay = 1000;
        h.postDelayed(new Runnable() {
            @Override
                public void run() {
                searchDevices();
            }
        }, delay);
    }

    public void searchDevices()
    {
        HashMap<String, UsbDevice> deviceList = m_usbManager.getDeviceList();

        for(Map.Entry<String, UsbDevice> usbDevice : deviceList.entrySet())
        {
            m_permissionManager.push(usbDevice.getValue());
        }
        // Passing true asks for permission on the head of the queue even when it is already
        // granted, so every device comes back through the permission broadcast and is added there.
        m_permissionManager.process(true);
    }

    /**
     * Unlike searchDevices, this skips devices already tracked by id, opens those already permitted
     * and passes false, so permission is requested only where it is missing.
     */
    public void searchNewDevices()
    {
        HashMap<String, UsbDevice> deviceList = m_usbManager.getDeviceList();

        for(Map.Entry<String, UsbDevice> usb_device : deviceList.entrySet())
        {
            UsbDevice device = usb_device.getValue();

            if ((device != null) && (!hasDeviceId(device)))
            {
                if (m_permissionManager.hasPermission(device))
                    addDevice(device);
                else
                    m_permissionManager.push(device);
            }
        }
        // Passing false asks only when the head of the queue still lacks permission.
        m_permissionManager.process(false);
    }

    private UsbDevice getUsbDevice(Intent intent)
    {
        return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    }

    private void processActionUsbPermission(Intent intent)
    {
        synchronized (this)
        {
            UsbDevice usbDevice = getUsbDevice(intent);

            if (usbDevice != null)
            {
                m_permissionManager.pop(usbDevice);
                // This is called again after pop because pop returns early when no request is
                // outstanding; this way the device is always marked as processed.
                m_permissionManager.setDeviceProcessed(usbDevice);

                // A refused device stays in the processed cache, so push will not queue it again
                // until resume clears the cache.
                if (m_permissionManager.permissionGranted(intent))
                {
                    addDevice(usbDevice);
                }
            }

            // Goes on to the next device in the queue; when the queue is empty this does nothing.
            m_permissionManager.process(true);
        }
    }

    private void processActionDeviceAttached(Intent intent)
    {
        synchronized (this)
        {
            UsbDevice usbDevice = getUsbDevice(intent);

            if (isDeviceSupported(usbDevice))
            {
                if (!hasDevice(usbDevice))
                {
                    if (m_permissionManager.hasPermission(usbDevice))
                    {
                        addDevice(usbDevice);
                    }
                    else
                    {
                        m_permissionManager.push(usbDevice);
                        m_permissionManager.process(true);
                    }
                }
            }
        }
    }

    private void processActionDeviceDetached(Intent intent)
    {
        synchronized (this)
        {
            UsbDevice usbDevice = getUsbDevice(intent);

            // With true, native code is told of the detach, then the connection is closed and the
            // entry removed.
            removeDevice(usbDevice, true);
        }
    }

    public  void handleIntent(Intent intent)
    {
        String action = intent.getAction();

        // An intent without an action makes this switch throw NullPointerException, which
        // onReceive catches.
        switch (action)
        {
            case DevicePermissionManager.ACTION_USB_PERMISSION:
                processActionUsbPermission(intent);
                break;
            case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                processActionDeviceAttached(intent);
                break;
            case UsbManager.ACTION_USB_DEVICE_DETACHED:
                processActionDeviceDetached(intent);
                break;
            default: return;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Exceptions from the handlers, such as a failing native call, are logged at debug level
        // and do not propagate out of onReceive.
        try
        {
            handleIntent( intent );
        }
        catch (Exception e)
        {
            Log.d(TAG, "Exception caught: " + e);
        }
    }

    /**
     * If no native implementation has been registered, calling these throws UnsatisfiedLinkError.
     */
    private native void notifyDeviceAttached(int fileDescriptor, String deviceName, int major, int minor);
    private native void notifyDeviceDetached(int fileDescriptor);
}
