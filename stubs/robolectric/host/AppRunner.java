// Runner that starts the app under Robolectric, the Android host on this machine, and plays the
// host's part and no more: Android, the user, and the calls of the app's native Qt library. It
// takes the file named by -Ddevices, one USB device a line (see devices.txt beside it); the README
// gives the command.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.os.Looper;

import com.lordemex.connect.DeviceManager;
import com.lordemex.connect.LordemexConnect;
import com.lordemex.connect.LordemexService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppRunner
{
    @Test
    public void run() throws Exception
    {
        ShadowLog.stream = System.out;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());

        // Each line: name, vendor id and product id in hex, serial, version, grant or deny.
        Map<UsbDevice, Boolean> answers = new LinkedHashMap<UsbDevice, Boolean>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("devices"))))
        {
            String[] field = line.trim().split("\\s+");
            if (field.length < 6 || field[0].startsWith("#"))
                continue;
            UsbDevice device = Usb.device(field[0], Integer.parseInt(field[1], 16), Integer.parseInt(field[2], 16), field[3], field[4], 1);
            answers.put(device, field[5].equals("grant"));
            Usb.plug(device, false);
        }

        ActivityController<LordemexConnect> activity = Robolectric.buildActivity(LordemexConnect.class).setup();
        ServiceController<LordemexService> service = Robolectric.buildService(LordemexService.class).create();

        // What the native library does at start.
        DeviceManager manager = new DeviceManager(activity.get());
        manager.start();
        manager.queueSearchDevices();
        Thread thread = new Thread(service.get()::signalProcessEvents);
        thread.start();
        thread.join();

        looper.idleFor(Duration.ofSeconds(1));
        while (!Usb.requests.isEmpty())
        {
            UsbDevice device = Usb.requests.keySet().iterator().next();
            Usb.answer(device, answers.get(device));
            looper.idle();
        }

        activity.pause();
        manager.pause();
        activity.resume();
        manager.resume();

        for (UsbDevice device : answers.keySet())
            Usb.unplug(device);
        looper.idle();

        manager.stop();
        service.destroy();
        activity.pause().stop().destroy();

        System.out.println("The native side received:");
        for (String call : NativeQt.calls)
            System.out.println(call);
    }
}
