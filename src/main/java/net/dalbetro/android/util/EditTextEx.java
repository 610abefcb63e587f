/*
 * Edit text that keeps very long text out of the saved instance state. When saving with more than
 * 100000 characters and a state key set, it writes the text to a private file named by the key. It
 * then replaces the text in the state with a marker followed by a timestamp, which is also set as
 * the file's last-modified time. On restore, a marker is swapped back for the file's contents only
 * when the file's time still equals the timestamp; otherwise the text becomes empty and the
 * listener is told. Selection changes are also forwarded to an optional listener.
 */
package net.dalbetro.android.util;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Random;

public class EditTextEx extends AppCompatEditText {
    public interface OnSelectionChangedListener {
        void onChanged();
    }

    public interface OnSaveRestoreInstanceStateListener {
        void onStateSavedToFile(String fileName);
        void onStateRestoreFailed();
    }

    // Marks saved text that was moved to a file; the file's timestamp follows it
    private static final String LARGE_TEXT_STATE_DATA_PREFIX = "azuJpwUKbuAhupRzQtUOdbERVdvsFv";

    private OnSelectionChangedListener selectionChangedListener;
    private OnSaveRestoreInstanceStateListener saveRestoreListener;
    /**
     * Null turns off the file-backed save and restore; when set, it is also the file name inside
     * the "edittext" directory.
     */
    private String stateKey = null;

    public EditTextEx(Context context) {
        super(context);
    }

    public EditTextEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setStateKey(String stateKey) {
        this.stateKey = stateKey;
    }

    /**
     * The file's last-modified time is set to the timestamp so a later restore can check it. If
     * setting it fails, the file is deleted and false is returned, so the caller keeps the full
     * text in the state. Any exception also gives false.
     */
    private boolean writeSavedState(CharSequence value, long timeStamp) {
        boolean success = false;

        try {
            File file = getSavedStateFile();

            if (file != null) {
                org.apache.commons.io.FileUtils.writeStringToFile(file, value.toString());

                if (file.setLastModified(timeStamp)) {
                    success = true;

                    if (saveRestoreListener != null) {
                        saveRestoreListener.onStateSavedToFile(file.getAbsolutePath());
                    }
                } else {
                    file.delete();
                }
            }
        } catch (Exception ignored) {
        }

        return success;
    }

    /**
     * fileName is the marker string from the state and only supplies the expected timestamp; the
     * file read is always the one named by stateKey. Content is returned only if the file's
     * modification time matches exactly; any mismatch or error gives null.
     */
    private String readSavedState(String fileName) {
        String content = null;

        try {
            File file = getSavedStateFile();

            if (file != null) {
                long timeStamp = parseStateTimestamp(fileName);

                if (file.lastModified() == timeStamp) {
                    content = org.apache.commons.io.FileUtils.readFileToString(file);
                }
            }
        } catch (Exception ignored) {
        }

        return content;
    }

    private long newStateTimestamp() {
        Calendar cal = Calendar.getInstance();
        // Moves the time back by a random 0 to 999999 seconds.
        cal.add(Calendar.SECOND, -new Random().nextInt(1000000));

        // Drops the milliseconds so the value can match file systems that store modification times
        // only in whole seconds. For example, 1700000123456 becomes 1700000123000.
        return cal.getTimeInMillis() / 1000 * 1000;
    }

    /**
     * Parses the digits after the marker prefix. It returns -1 when nothing follows the prefix or
     * the rest is not a long.
     */
    private long parseStateTimestamp(String s) {
        if (s.length() > LARGE_TEXT_STATE_DATA_PREFIX.length()) {
            try {
                return Long.parseLong(s.substring(LARGE_TEXT_STATE_DATA_PREFIX.length()));
            } catch (Exception ignored) {
            }
        }

        return -1;
    }

    private File getSavedStateFile() {
        File file = null;

        try {
            Context context = getContext();

            if (context != null) {
                // getDir creates the private directory when it is missing, so the exists check
                // normally passes. Any failure yields null, which the callers treat as "no file".
                File dir = context.getDir("edittext", Context.MODE_PRIVATE);

                if (dir != null && dir.exists()) {
                    file = new File(dir, stateKey);
                }
            }
        } catch (Exception ignored) {
        }

        return file;
    }

    private Field getSavedStateTextField() {
        // Reaches TextView.SavedState's "text" field by reflection with access forced, because the
        // saved text is not publicly settable.
        return org.apache.commons.lang3.reflect.FieldUtils.getField(TextView.SavedState.class, "text", true);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (stateKey != null && state instanceof TextView.SavedState) {
            try {
                Field field = getSavedStateTextField();

                if (field != null) {
                    Object value = field.get(state);

                    if (value instanceof String) {
                        String text = (String) value;

                        // Only strings starting with the marker are replaced; ordinary saved text
                        // passes through untouched.
                        if (text.startsWith(LARGE_TEXT_STATE_DATA_PREFIX)) {
                            String stateText = readSavedState(text);

                            if (stateText != null) {
                                field.set(state, stateText);
                                Logger.log(this, "onRestoreInstanceState (from file)");
                            } else {
                                // When the file is missing, changed or unreadable, the marker is
                                // cleared to "" so it is never shown as text, and the listener
                                // gets onStateRestoreFailed.
                                field.set(state, "");

                                if (saveRestoreListener != null) {
                                    saveRestoreListener.onStateRestoreFailed();
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        // Always runs, after any swap, so the base class restores whichever text the state now
        // holds.
        super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable state = super.onSaveInstanceState();

        // Only texts longer than 100000 characters go to a file; shorter ones stay in the parcel
        // as usual.
        if (stateKey != null && length() > 100000 && state instanceof TextView.SavedState) {
            try {
                Field field = getSavedStateTextField();

                if (field != null) {
                    Object value = field.get(state);

                    if (value instanceof CharSequence) {
                        CharSequence text = (CharSequence) value;
                        long timeStamp = newStateTimestamp();

                        if (writeSavedState(text, timeStamp)) {
                            // The marker replaces the text only after a successful write, so a
                            // failed write leaves the full text in the state.
                            field.set(state, LARGE_TEXT_STATE_DATA_PREFIX + timeStamp);
                            Logger.log(this, "onSaveInstanceState (to file)");
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        return state;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);

        if (selectionChangedListener != null) {
            selectionChangedListener.onChanged();
        }
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        selectionChangedListener = listener;
    }

    public void setOnSaveRestoreInstanceStateListener(OnSaveRestoreInstanceStateListener listener) {
        saveRestoreListener = listener;
    }
}
