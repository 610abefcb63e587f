/*
 * Wraps a list of backup file infos for BackupListAdapter. size() tolerates a null list. The list
 * is held by reference, so sortByDateDescending reorders the caller's list in place.
 */
package net.dalbetro.android.mydiary.controller.backup;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.dalbetro.android.mydiary.backup.BackupFileInfo;

public class BackupList {
    private List<BackupFileInfo> backups;

    public int size() {
        if (backups != null) {
            return backups.size();
        }
        return 0;
    }

    public BackupList(List<BackupFileInfo> backups) {
        this.backups = backups;
    }

    public void sortByDateDescending() {
        Collections.sort(backups, new Comparator<BackupFileInfo>() {
            @Override
            public int compare(BackupFileInfo info1, BackupFileInfo info2) {
                // Negating the Calendar comparison reverses ascending order, so the newest backup
                // lands at index 0.
                return -info1.getCalendar().compareTo(info2.getCalendar());
            }
        });
    }

    public BackupFileInfo getBackup(int index) {
        return backups.get(index);
    }
}
