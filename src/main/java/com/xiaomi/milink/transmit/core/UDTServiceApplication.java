/*
 * Keeps a static reference to the running application object, set when Android calls onCreate.
 */
package com.xiaomi.milink.transmit.core;

import android.app.Application;

public class UDTServiceApplication extends Application
{
    private static UDTServiceApplication instance = null;
    
    public UDTServiceApplication()
    {
        super();
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        instance = this;
    }
}
