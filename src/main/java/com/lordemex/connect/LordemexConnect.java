/*
 * An activity based on QtActivity that only logs creation and destruction and leaves the rest of
 * the lifecycle to Qt's base class.
 */
package com.lordemex.connect;

import android.os.Bundle;
import android.util.Log;

import org.qtproject.qt5.android.bindings.QtActivity;

public class LordemexConnect extends QtActivity
{
    private final String TAG = "LordemexConnectTAG";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.i(TAG, "Creating LORDEMEX Connect");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        Log.i(TAG, "Destroying LORDEMEX Connect");
        super.onDestroy();
    }
}
