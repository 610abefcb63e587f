/*
 * Implemented by screens, so the lock logic can read three flags through one type without knowing
 * each screen's class.
 */
package net.dalbetro.android.mydiary.controller.base;

/**
 * What MyDiaryApp asks of a lockable screen: whether it may be locked, whether the login screen is
 * already on its way, and whether it shows a backup file.
 */
public interface Base {

    boolean isBackupFileMode();

    boolean isLockable();

    boolean isLoginStarted();
}
