/*
 * Gives native code a way to run work on the service's main thread. onCreate builds a Handler
 * there and calls bindHandler, and onDestroy calls unbindHandler before the base class tears the
 * service down.
 */
package com.lordemex.connect;

import android.os.Handler;
import android.util.Log;

import org.qtproject.qt5.android.bindings.QtService;

public class LordemexService extends QtService
{
    private static final String TAG = "LordemexServiceTAG";

    private Handler             m_loop_handler;

    private native void bindHandler();
    private native void runProcessEvents();
    private native void unbindHandler();

    public void signalProcessEvents()
    {
        // Can be called from any thread once onCreate has run; runProcessEvents then runs on the
        // thread that created the Handler.
        m_loop_handler.post(new Runnable() {
            public void run() {
                runProcessEvents();
            }
            });
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.i(TAG, "Creating LORDEMEX Service");

        m_loop_handler = new Handler();
        bindHandler();
    }

    @Override
    public void onDestroy()
    {
        unbindHandler();

        super.onDestroy();
        Log.i(TAG, "Destroying LORDEMEX Service");
    }
}
