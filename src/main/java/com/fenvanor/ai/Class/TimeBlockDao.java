/*
 * Room access to time_blocks rows. A LiveData query is re-run by Room whenever the table changes.
 * A plain list query is also available. Insert, update and delete act on whole rows matched by
 * primary key, and two updates set single columns by id. The blocking calls must run off the main
 * thread, since AppDatabase's builder does not allow main-thread queries.
 */
package com.fenvanor.ai.Class;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface TimeBlockDao {
    @Query("SELECT * FROM time_blocks")
    LiveData<List<TimeBlockEntity>> getAllTimeBlocks();

    @Query("SELECT * FROM time_blocks")
    List<TimeBlockEntity> getAllTimeBlocksSync();

    @Insert
    void insertTimeBlock(TimeBlockEntity timeBlock);

    @Update
    void updateTimeBlock(TimeBlockEntity timeBlock);

    @Delete
    void deleteTimeBlock(TimeBlockEntity timeBlock);

    @Query("UPDATE time_blocks SET emergencyUses = :count WHERE id = :blockId")
    void updateEmergencyCount(int blockId, int count);

    @Query("UPDATE time_blocks SET active = :active, remainingTime = :remainingTime WHERE id = :blockId")
    void updateBlockStatus(int blockId, boolean active, String remainingTime);
}
