// Stand-in for USB hardware and Android's side of it (a device and the system's permission dialog,
// not rebuilt): devices made from their descriptors, ids worked out from their names, connections
// with a file descriptor and a device descriptor of their own, plugging and unplugging with
// Android's broadcasts, and the user's answer to a permission request. It is served as Robolectric
// shadows, on top of Robolectric's ShadowUsbManager that keeps the device list and permissions.
package host;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Usb
{
    /** Permission requests the user has not answered yet, in the order they were made. */
    public static final Map<UsbDevice, PendingIntent> requests = new LinkedHashMap<UsbDevice, PendingIntent>();
    /** The device of each connection now open. */
    public static final List<UsbDevice> open = new ArrayList<UsbDevice>();

    private static int nextFileDescriptor = 3;

    public static void reset()
    {
        requests.clear();
        open.clear();
        nextFileDescriptor = 3;
    }

    /** A device as Android's host side makes it: version "M.mm" is its bcdDevice. */
    public static UsbDevice device(String name, int vendorId, int productId, final String serial, String version, int interfaces)
    {
        UsbInterface[] list = new UsbInterface[interfaces];
        for (int i = 0; i < interfaces; ++i)
        {
            list[i] = new UsbInterface(i, 0, null, 3, 0, 0);
            list[i].setEndpoints(new UsbEndpoint[0]);
        }

        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(list);

        IUsbSerialReader reader = new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return serial;
            }

            @Override
            public String toString() {
                return serial;
            }
        };
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, version,
                new UsbConfiguration[] { configuration }, serial, false, false, false, false, false).build(reader);
    }

    public static void plug(UsbDevice device, boolean permitted)
    {
        manager().addOrUpdateUsbDevice(device, permitted);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED), device);
    }

    public static void unplug(UsbDevice device)
    {
        manager().removeUsbDevice(device);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED), device);
    }

    /** The user's answer to the device's permission request; a grant stays granted. */
    public static void answer(UsbDevice device, boolean granted) throws PendingIntent.CanceledException
    {
        PendingIntent intent = requests.remove(device);
        if (granted)
            manager().grant(device);

        intent.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    private static void broadcast(Intent intent, UsbDevice device)
    {
        RuntimeEnvironment.getApplication().sendBroadcast(intent.putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    private static Manager manager()
    {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
    }

    @Implements(UsbDevice.class)
    public static class Device
    {
        /** As Android does: /dev/bus/usb/BBB/DDD gives BBB * 1000 + DDD. */
        @Implementation
        protected static int native_get_device_id(String name)
        {
            String[] parts = name.split("/");
            return Integer.parseInt(parts[4]) * 1000 + Integer.parseInt(parts[5]);
        }
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection
    {
        private UsbDevice device;
        private int fileDescriptor;
        private boolean closed;

        @Implementation
        protected int getFileDescriptor()
        {
            return closed ? -1 : fileDescriptor;
        }

        /** The 18-byte device descriptor: vendor id, product id and bcdDevice, little-endian. */
        @Implementation
        protected byte[] getRawDescriptors()
        {
            String[] version = device.getVersion().split("\\.");
            int vendor = device.getVendorId();
            int product = device.getProductId();
            return new byte[] { 18, 1, 0, 2, 0, 0, 0, 64, (byte) vendor, (byte) (vendor >> 8),
                    (byte) product, (byte) (product >> 8), (byte) Integer.parseInt(version[1], 16),
                    (byte) Integer.parseInt(version[0], 16), 1, 2, 3, 1 };
        }

        @Implementation
        protected void close()
        {
            if (!closed)
                open.remove(device);
            closed = true;
        }
    }

    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager
    {
        @Override
        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device)
        {
            UsbDeviceConnection connection = super.openDevice(device);
            Connection shadow = Shadow.extract(connection);
            shadow.device = device;
            shadow.fileDescriptor = nextFileDescriptor++;
            open.add(device);
            return connection;
        }

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi)
        {
            requests.put(device, pi);
        }

        void grant(UsbDevice device)
        {
            grantPermission(device);
        }
    }
}
