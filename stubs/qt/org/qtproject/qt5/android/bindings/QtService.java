// Stand-in for Qt's Android service binding. Here it is a plain Service that binds nothing:
// onCreate and onDestroy are Service's own.
package org.qtproject.qt5.android.bindings;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class QtService extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
