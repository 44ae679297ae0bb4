// Stand-in for Qt's Android activity binding, which loads the app's native Qt library on a phone.
// Here it is a plain Activity: onCreate and onDestroy are Activity's own.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
