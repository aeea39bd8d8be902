package org.torravan.dimaseaikidsparent;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

/** The app's Application: it hands WorkManager its configuration, so WorkManager.getInstance
 *  works without the library's start-up provider. */
public class ParentApp extends Application implements Configuration.Provider {
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
