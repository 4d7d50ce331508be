/*
 * Runs once as the application starts. It stores the application context in a static field and
 * makes in-memory and disk caching the image loader's default display options. It then sets up the
 * string provider and loads the stored application data. The static fields stay null until
 * onCreate has run.
 */
package com.velrozo.muell.helper;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.velrozo.muell.ApplicationData;

/**
 * The application: keeps the application context, sets up the image loader and the string
 * provider, and loads the stored application data.
 */
public class ContextHelper extends Application {

    private static Context context;
    public static ImageLoader imageLoader;
    public static DisplayImageOptions userimgoptions;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        userimgoptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        imageLoader = ImageLoader.getInstance();
        // ImageLoader is a process-wide singleton, so this setup holds for every later getInstance
        // caller.
        imageLoader.init(new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(userimgoptions)
                .build());

        StringProvider.init(context);
        ApplicationData.loadData();
    }

    /**
     * Returns null if called before onCreate has run.
     */
    public static Context getAppContext() {
        return context;
    }
}
