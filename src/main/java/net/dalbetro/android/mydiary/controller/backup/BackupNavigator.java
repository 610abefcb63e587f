/*
 * Gives the backup screens a navigation drawer adapter that passes the activity and diary
 * repository to NavigationDrawerAdapter and adds nothing else.
 */
package net.dalbetro.android.mydiary.controller.backup;

import net.dalbetro.android.mydiary.controller.BaseActivity;
import net.dalbetro.android.mydiary.controller.navigation.NavigationDrawerAdapter;
import net.dalbetro.android.mydiary.database.DiaryRepository;

public class BackupNavigator extends NavigationDrawerAdapter {
    public BackupNavigator(BaseActivity activity, DiaryRepository diaryRepository) {
        super(activity, diaryRepository);
    }
}
