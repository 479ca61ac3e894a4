// Stand-in for Firebase core, written for this project: there is no Firebase service here.
// It only keeps an in-memory list of the apps that have been initialized.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {

    private static final List<FirebaseApp> sApps = new ArrayList<>();

    private final Context mContext;

    private FirebaseApp(Context context) {
        mContext = context;
    }

    /** Returns a copy of the list of initialized apps. */
    public static List<FirebaseApp> getApps(Context context) {
        synchronized (sApps) {
            return new ArrayList<>(sApps);
        }
    }

    /** Initializes the app once; later calls return the app already made. */
    public static FirebaseApp initializeApp(Context context) {
        synchronized (sApps) {
            if (!sApps.isEmpty()) {
                return sApps.get(0);
            }
            Context appContext = context.getApplicationContext();
            FirebaseApp app = new FirebaseApp(appContext != null ? appContext : context);
            sApps.add(app);
            return app;
        }
    }
}
