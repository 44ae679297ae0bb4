/*
 * Checks the activity and the service under Robolectric: the activity title comes from the
 * manifest label, and create and destroy are logged under the app's tag. For the service, the test
 * checks which native calls it records in NativeQt.calls, and in what order.
 */
package com.lordemex.connect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import host.NativeQt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LordemexConnectTest
{
    @Test
    public void launchLogsCreateAndDestroyWithTheManifestLabel()
    {
        ActivityController<LordemexConnect> controller = Robolectric.buildActivity(LordemexConnect.class).setup();
        assertEquals("LORDEMEX Connect", controller.get().getTitle().toString());
        controller.destroy();

        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LordemexConnectTAG"))
            messages.add(item.msg);
        assertEquals(List.of("Creating LORDEMEX Connect", "Destroying LORDEMEX Connect"), messages);
    }

    @Test
    public void serviceBindsProcessesEventsOnItsLooperAndUnbinds() throws Exception
    {
        // NativeQt.calls is static and shared across tests, so it is cleared before counting.
        NativeQt.calls.clear();
        ServiceController<LordemexService> controller = Robolectric.buildService(LordemexService.class).create();
        assertEquals(List.of("handler bound"), NativeQt.calls);

        // The call is made from another thread; after join only the bind is recorded, so the event
        // processing waits on the main looper until it is idled.
        Thread thread = new Thread(controller.get()::signalProcessEvents);
        thread.start();
        thread.join();
        assertEquals(1, NativeQt.calls.size());
        shadowOf(Looper.getMainLooper()).idle();
        // Destroying the service records the unbind after the processed events.
        controller.destroy();
        assertEquals(List.of("handler bound", "events processed", "handler unbound"), NativeQt.calls);
    }
}
