// Stand-in for the Aliyun auth core (com.nirvana.tools.core, not served): holds the application
// context that the phone-number auth helper registers.
package com.nirvana.tools.core;

import android.content.Context;

public class ComponentSdkCore {
    private static Context applicationContext;

    public static void register(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
