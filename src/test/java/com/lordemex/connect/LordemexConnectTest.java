package com.lordemex.connect;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
}
