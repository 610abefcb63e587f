/*
 * Shares entries as plain text through the system share chooser. It loads the requested entries
 * and builds a subject and a body from them. Texts longer than the limit are refused, and the send
 * intent is launched only if some app can handle it. The result comes back to the activity under
 * the caller's request code.
 */
package net.dalbetro.android.mydiary.task;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.List;

import net.dalbetro.android.mydiary.DiaryConstants;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;
import net.dalbetro.android.mydiary.model.Entry;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.util.DateUtils;
import net.dalbetro.android.util.IntentUtils;
import net.dalbetro.android.util.MimeTypes;
import net.dalbetro.android.util.ToastUtils;

public final class ShareEntriesTask extends BaseAction {

    private long[] entryIds;
    private int requestCode;

    public ShareEntriesTask(BaseActivity activity, long entryId, int requestCode) {
        super(activity);
        this.entryIds = new long[] { entryId };
        this.requestCode = requestCode;
    }

    public ShareEntriesTask(BaseActivity activity, long[] entryIds, int requestCode) {
        super(activity);
        this.entryIds = entryIds;
        this.requestCode = requestCode;
    }

    @Override
    public boolean execute() {
        String subject;
        String text;

        // The loaded list can be shorter than entryIds if some ids are not found.
        List<Entry> entries = database.getEntries(entryIds, true);

        // A single entry is shared as its own title and content. Any other count, including zero,
        // uses the app name as the subject and the combined format below.
        if (entries.size() == 1) {
            subject = entries.get(0).getTitle();
            text = entries.get(0).getContent();
        } else {
            subject = context.getString(R.string.my_diary);

            StringBuilder textBuilder = new StringBuilder();
            for (Entry entry : entries) {
                // Blocks are joined by a blank line. Two entries give "date,
                // time\ntitle\ncontent\n\ndate, time\ntitle\ncontent".
                if (textBuilder.length() > 0) {
                    textBuilder.append("\n\n");
                }

                // The date shown follows the user's sort setting, using the creation date when
                // sorting by Created and the update date otherwise.
                Calendar entryDate =
                        AppSettings.getEntrySortByDate(getActivity()) ==
                                DiaryConstants.DateSortField.Created ? entry.getDateCreated() : entry.getDateUpdated();
                textBuilder.append(DateUtils.formatDate(entryDate) + ", " + DateUtils.formatTime(entryDate));
                // An empty title or empty content leaves out that line, so an entry with neither
                // contributes only its date line.
                if (!TextUtils.isEmpty(entry.getTitle())) {
                    textBuilder.append("\n" + entry.getTitle());
                }
                if (!TextUtils.isEmpty(entry.getContent())) {
                    textBuilder.append("\n" + entry.getContent());
                }
            }

            text = textBuilder.toString();
        }

        // Refuse to share overly long texts
        if (text.length() > 80_000) {
            ToastUtils.showLongToast(context, R.string.text_too_long);
            return false;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TITLE, subject);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType(MimeTypes.PLAIN_TEXT);

        // The chooser is launched only when some app can handle the intent. Otherwise a toast is
        // shown instead.
        if (IntentUtils.canHandle(context, intent)) {
            try {
                String chooserTitle = context.getString(R.string.share_entry);
                getActivity().startActivityForResult(Intent.createChooser(intent, chooserTitle), requestCode);
            } catch (ActivityNotFoundException ignored) {
            }
        } else {
            ToastUtils.showLongToast(context, R.string.no_app_for_action);
        }

        // Returns true even when no app was found or the launch failed. Only the length limit
        // makes this return false.
        return true;
    }
}
