/*
 * Holds a backup file's name, parent folder, size and a timestamp for listing. The time it reports
 * is read from the file name when the name holds a parsable date and minute. Otherwise it falls
 * back to the last-modified time given to setLastModified.
 */
package net.dalbetro.android.mydiary.backup;

import java.util.Calendar;

public class BackupFileInfo {
    private String name;
    private String path;
    private long size;
    private Calendar calendar;

    public BackupFileInfo() {
        name = "";
        path = "";
        calendar = Calendar.getInstance();
    }

    // Reads the date and time encoded in a name like prefix_yyyyMMdd_HHmm.ext
    private Calendar parseDate() {
        try {
            // split takes the separator as a regular expression, and an underscore matches only
            // itself.
            String[] parts = name.split(BackupConstants.separator);
            // This needs three or more parts, an eight-character date part and a time part of four
            // or more characters, because the extension stays attached to it. With a counter
            // suffix such as _1.bkp, the time part has no extension but still has four digits.
            if (parts.length > 2
                    && parts[1].length() == 8
                    && parts[2].length() > 3) {
                int year = Integer.parseInt(parts[1].substring(0, 4));
                int month = Integer.parseInt(parts[1].substring(4, 6));
                int day = Integer.parseInt(parts[1].substring(6, 8));
                int hours = Integer.parseInt(parts[2].substring(0, 2));
                int minutes = Integer.parseInt(parts[2].substring(2, 4));

                // Cloning the last-modified calendar keeps its time zone, seconds and
                // milliseconds, which the name does not encode.
                Calendar result = (Calendar) calendar.clone();
                result.set(Calendar.YEAR, year);
                // The name stores a one-based month and Calendar counts from zero, so 01 becomes
                // month 0.
                result.set(Calendar.MONTH, month - 1);
                result.set(Calendar.DAY_OF_MONTH, day);
                result.set(Calendar.HOUR_OF_DAY, hours);
                result.set(Calendar.MINUTE, minutes);
                return result;
            }
        } catch (Exception e) {
            // Non-digit characters make parseInt throw, and the null then sends getCalendar to its
            // fallback.
            return null;
        }

        return null;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public void setLastModified(long timeMillis) {
        calendar.setTimeInMillis(timeMillis);
    }

    public String getPath() {
        return path;
    }

    public Calendar getCalendar() {
        // The name is parsed again on every call, so a later setName changes the result.
        Calendar c = parseDate();
        return c != null ? c : calendar;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
