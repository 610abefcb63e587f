/*
 * Holds the entry, starred and trash counts. CountsLoader fills it in the background, and
 * BaseNavigationFragment passes it to the drawer adapter's setCounts.
 */
package net.dalbetro.android.mydiary.controller.navigation;

public class NavigationCounts {

    private int entryCount;
    private int trashCount;
    private int starredCount;

    public int getEntryCount() {
        return entryCount;
    }

    public int getTrashCount() {
        return trashCount;
    }

    public int getStarredCount() {
        return starredCount;
    }

    public void setEntryCount(int entryCount) {
        this.entryCount = entryCount;
    }

    public void setTrashCount(int trashCount) {
        this.trashCount = trashCount;
    }

    public void setStarredCount(int starredCount) {
        this.starredCount = starredCount;
    }
}
