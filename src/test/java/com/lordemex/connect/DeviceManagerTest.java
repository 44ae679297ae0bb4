/*
 * Tests DeviceManager against simulated USB hardware. Each test plugs or unplugs devices and
 * answers permission requests through Usb, then drains the main looper so that broadcasts and
 * posted work run. It then checks three things: the ordered native call log in NativeQt.calls, the
 * open connections in Usb.open, and the pending permission requests in Usb.requests. setUp resets
 * these shared static recorders before every test, so file descriptors always start again at 3.
 */
package com.lordemex.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import host.NativeQt;
import host.Usb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest
{
    private LordemexConnect activity;
    private DeviceManager manager;

    // HashMap order puts /dev/bus/usb/001/002 before /dev/bus/usb/001/001 in the device list.
    private final UsbDevice a = touch("/dev/bus/usb/001/002", "A");
    private final UsbDevice b = touch("/dev/bus/usb/001/001", "B");

    /**
     * Every device built here has vendor 0x226e, product 1, version "1.02" and one interface; the
     * tests treat this vendor as supported, while device C with 0x1234 is never asked.
     */
    private static UsbDevice touch(String name, String serial)
    {
        return Usb.device(name, 0x226e, 1, serial, "1.02", 1);
    }

    /**
     * Formats what NativeQt records for an attach; "1 2" are the major and minor read from version
     * "1.02", so file descriptor 3 gives "attached 3 1 2 " plus the device.
     */
    private static String attached(int fileDescriptor, UsbDevice device)
    {
        return "attached " + fileDescriptor + " 1 2 " + device;
    }

    /**
     * Copies the pending requests in the order they were made, so they compare equal to a List.of
     * value.
     */
    private static List<UsbDevice> requested()
    {
        return new ArrayList<UsbDevice>(Usb.requests.keySet());
    }

    /**
     * Broadcasts and permission results are delivered on the main looper, so assertions made
     * before idling would see the state before the receiver ran.
     */
    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp()
    {
        // Must run before the activity is built so that no stale request, connection or descriptor
        // count carries over.
        Usb.reset();
        NativeQt.calls.clear();
        activity = Robolectric.buildActivity(LordemexConnect.class).setup().get();
        // The manager is not started here; each test decides when start registers it for
        // broadcasts.
        manager = new DeviceManager(activity);
    }

    @Test
    public void searchAsksOneSupportedDeviceAtATimeAndAnnouncesOnlyGrants() throws Exception
    {
        Usb.plug(a, false);
        Usb.plug(b, false);
        Usb.plug(Usb.device("/dev/bus/usb/002/005", 0x1234, 1, "C", "1.02", 1), false);
        manager.start();

        // Only the first supported device is asked, following the device list order noted above.
        manager.searchDevices();
        assertEquals(List.of(a), requested());

        // Granting a opens it with descriptor 3 and announces it, and only then is b asked.
        Usb.answer(a, true);
        idle();
        assertEquals(List.of(attached(3, a)), NativeQt.calls);
        assertEquals(List.of(b), requested());

        // A denial announces nothing, leaves a's connection open and empties the request queue.
        Usb.answer(b, false);
        idle();
        assertEquals(List.of(attached(3, a)), NativeQt.calls);
        assertEquals(List.of(a), Usb.open);
        assertTrue(Usb.requests.isEmpty());
    }

    @Test
    public void queueSearchDevicesSearchesOneSecondLater()
    {
        Usb.plug(a, false);
        manager.start();

        manager.queueSearchDevices();
        // Nothing is asked after 999 ms; the search runs once the full second has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(Usb.requests.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of(a), requested());
    }

    @Test
    public void searchNewDevicesSkipsTrackedDevicesAndAsksOnlyWherePermissionIsMissing()
    {
        // b's attach broadcast arrives before start and is missed, while a is plugged afterwards
        // with permission and becomes tracked with descriptor 3.
        Usb.plug(b, false);
        manager.start();
        Usb.plug(a, true);
        idle();

        manager.searchNewDevices();
        assertEquals(List.of(b), requested());

        // Permission is granted straight in the system list, so the next search opens b as
        // descriptor 4 without a request.
        shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(b, true);
        Usb.requests.clear();
        manager.searchNewDevices();
        assertTrue(Usb.requests.isEmpty());
        assertEquals(List.of(attached(3, a), attached(4, b)), NativeQt.calls);
    }

    @Test
    public void attachAnnouncesPermittedDevicesAndAsksForOthersOnce() throws Exception
    {
        manager.start();
        Usb.plug(a, true);
        Usb.plug(b, false);
        // A device at another path with the same serial as a is permitted, yet the assertions
        // below show no announcement for it.
        Usb.plug(touch("/dev/bus/usb/001/007", "A"), true);
        idle();

        assertEquals(List.of(attached(3, a)), NativeQt.calls);
        assertEquals(List.of(a), Usb.open);
        assertEquals(List.of(b), requested());

        // A device without a serial is queued behind the open request.
        UsbDevice unnamed = touch("/dev/bus/usb/001/008", null);
        Usb.plug(unnamed, false);
        idle();
        // Denying b frees the queue, so the device without a serial is asked next.
        Usb.answer(b, false);
        idle();
        assertEquals(List.of(unnamed), requested());
    }

    @Test
    public void detachAnnouncesClosesAndForgetsTheDevice()
    {
        manager.start();
        Usb.plug(a, true);
        idle();
        // Unplugging announces the detach of descriptor 3 and closes its connection.
        Usb.unplug(a);
        idle();
        assertEquals(List.of(attached(3, a), "detached 3"), NativeQt.calls);
        assertTrue(Usb.open.isEmpty());

        // The replugged device gets a new descriptor 4, so the earlier entry was forgotten, not
        // reused.
        Usb.plug(a, true);
        idle();
        assertEquals(attached(4, a), NativeQt.calls.get(2));
    }

    @Test
    public void pauseDetachesEveryDeviceAndResumeAnnouncesThoseStillPlugged() throws Exception
    {
        manager.start();
        Usb.plug(b, true);
        Usb.plug(a, true);
        idle();

        // Pausing announces a detach for each device in attach order but keeps both connections
        // open.
        manager.pause();
        assertEquals(List.of("detached 3", "detached 4"), NativeQt.calls.subList(2, 4));
        assertEquals(List.of(b, a), Usb.open);

        // The detach broadcast is not delivered yet, as for an app in the background.
        Usb.unplug(a);
        // After resume only b is announced, again as descriptor 3 from its kept connection; a's
        // connection is gone because a is no longer plugged.
        manager.resume();
        idle();
        manager.searchDevices();
        Usb.answer(b, true);
        idle();
        assertEquals(List.of(attached(3, b)), NativeQt.calls.subList(4, NativeQt.calls.size()));
        assertEquals(List.of(b), Usb.open);
    }

    @Test
    public void broadcastsReachTheManagerOnlyBetweenStartAndStop()
    {
        // a is plugged before start and b is unplugged after the second stop, so neither event is
        // announced.
        manager.stop();
        Usb.plug(a, true);
        idle();
        manager.start();
        Usb.plug(b, true);
        idle();
        manager.stop();
        Usb.unplug(b);
        idle();
        assertEquals(List.of(attached(3, b)), NativeQt.calls);
    }

    @Test
    public void permissionAnswerWithoutDeviceKeepsTheQueueMovingAndNoActionIsSwallowed()
    {
        manager.start();
        Usb.plug(a, false);
        idle();
        Usb.requests.clear();

        // A permission result without a device extra must still let the queue move on, shown by a
        // being asked again.
        activity.sendBroadcast(new Intent(DevicePermissionManager.ACTION_USB_PERMISSION));
        idle();
        assertEquals(List.of(a), requested());

        // An intent without an action must not throw.
        manager.onReceive(activity, new Intent());
    }

    @Test
    public void deviceOpenReadsTheDescriptorOnceAndFailsWithoutInterface()
    {
        UsbManager usb = activity.getSystemService(UsbManager.class);
        Device device = new Device(usb, Usb.device("/dev/bus/usb/001/003", 0x226e, 1, "D", "1.80", 1));
        // A second open succeeds without opening another connection.
        assertTrue(device.open());
        assertTrue(device.open());
        assertEquals(3, device.fileDescriptor());
        assertEquals(1, device.versionMajor());
        // Version "1.80" gives minor 128 because the minor byte is read from the descriptor as
        // 0x80.
        assertEquals(128, device.versionMinor());
        assertEquals("D", device.serialNumber());
        assertEquals(1, Usb.open.size());

        Device bare = new Device(usb, Usb.device("/dev/bus/usb/001/004", 0x226e, 1, "E", "1.02", 0));
        // A device with zero interfaces fails to open and leaves no connection behind.
        assertFalse(bare.open());
        assertEquals(-1, bare.fileDescriptor());
        assertEquals(1, Usb.open.size());
    }
}
