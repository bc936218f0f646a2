/*
 * Holds the single Room database for the time_blocks table, built lazily on the first request.
 */
package com.fenvanor.ai.Class;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The app's Room database, one instance per process.
 */
@Database(entities = {TimeBlockEntity.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static volatile AppDatabase instance;

    public abstract TimeBlockDao timeBlockDao();

    public static AppDatabase getInstance(Context context) {
        // Double-checked locking: the volatile field lets the unlocked read see a fully built
        // instance, and the second check inside the lock keeps two threads from building two. The
        // application context is used so no activity is held for the life of the process.
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "fenvanor_db").build();
                }
            }
        }
        return instance;
    }
}
