// Stand-in for the app's native Qt library (a host, not rebuilt): it serves the native methods of
// DeviceManager and LordemexService as Robolectric shadows, and keeps and logs, in order, each call
// it gets.
package host;

import android.util.Log;

import com.lordemex.connect.DeviceManager;
import com.lordemex.connect.LordemexService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.List;

public final class NativeQt
{
    public static final List<String> calls = new ArrayList<String>();

    private static void record(String call)
    {
        Log.i("NativeQt", call);
        calls.add(call);
    }

    @Implements(DeviceManager.class)
    public static class Manager extends ShadowBroadcastReceiver
    {
        @Implementation
        protected void notifyDeviceAttached(int fileDescriptor, String deviceName, int major, int minor)
        {
            record("attached " + fileDescriptor + " " + major + " " + minor + " " + deviceName);
        }

        @Implementation
        protected void notifyDeviceDetached(int fileDescriptor)
        {
            record("detached " + fileDescriptor);
        }
    }

    @Implements(LordemexService.class)
    public static class Service extends ShadowService
    {
        @Implementation
        protected void bindHandler()
        {
            record("handler bound");
        }

        @Implementation
        protected void runProcessEvents()
        {
            record("events processed");
        }

        @Implementation
        protected void unbindHandler()
        {
            record("handler unbound");
        }
    }
}
