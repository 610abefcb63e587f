/*
 * Shows one diary entry in a pager-style fragment, with the entry fetched from the host activity
 * through EntryCallbacks by the position stored in the fragment arguments. The host must implement
 * EntryCallbacks; onAttach stores it and registers a local broadcast receiver, and onDetach
 * unregisters it. onCreateView styles the views and then fills them. The receiver fills them again
 * when an entry-changed broadcast names this entry's id. Touches on the scroll view and on
 * spannable content go through a gesture detector that reports single and double taps back to the
 * host with the position. In search mode the title and content are rebuilt as spans that highlight
 * the saved query.
 */
package net.dalbetro.android.mydiary.controller.entry;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.util.Linkify;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.dalbetro.android.mydiary.DiaryConstants;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseFragment;
import net.dalbetro.android.mydiary.model.Entry;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.util.ScrollViewEx;
import net.dalbetro.android.util.StringUtils;
import net.dalbetro.android.util.ThemeUtils;
import net.dalbetro.android.util.ViewUtils;

/**
 * The host activity must implement EntryCallbacks, because onAttach casts to it and throws
 * ClassCastException otherwise.
 */
public class EntryViewFragment extends BaseFragment implements View.OnTouchListener {

    private GestureDetectorCompat gestureDetector;
    private int position;
    private EntryCallbacks listener;
    /**
     * Counts highlights across every highlightMatches call on this instance and caps them at 500.
     */
    private int highlightCount = 0;

    /**
     * Refreshes the shown views when another component broadcasts a change to the entry at this
     * position.
     */
    private BroadcastReceiver entryChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) {
                return;
            }

            // Acts only while the fragment is attached and has a view, since populateEntry needs
            // the view hierarchy.
            if (isAdded() && getView() != null && intent.getAction().equals("net.dalbetro.android.mydiary.ENTRY_CHANGED")) {
                // A missing extra gives -1, which matches only if the host returns -1 for this
                // position.
                long updatedEntryId = intent.getLongExtra("EntryId", -1);
                if (updatedEntryId == getEntryId()) {
                    populateEntry(getView());
                }
            }
        }
    };

    /**
     * Forwards taps to the host with this fragment's position.
     */
    class EntryGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // The host's answer is returned to the detector, so the host decides whether the
            // double tap counts as consumed.
            return listener.handleDoubleTap(position);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            listener.handleSingleTap(position);
            // Returning false lets the single tap go on to other handling.
            return false;
        }
    }

    /**
     * The position goes into the arguments Bundle so it survives recreation of the fragment;
     * onCreate reads it back.
     */
    public static EntryViewFragment newInstance(int position) {
        EntryViewFragment fragment = new EntryViewFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("Position", position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.listener = (EntryCallbacks) activity;
        // Registering here pairs with unregistering in onDetach, so the receiver lives exactly as
        // long as the attachment.
        registerEntryReceiver();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the activity, so this runs after onAttach has set listener, which the gesture
        // callbacks call.
        gestureDetector = new GestureDetectorCompat(getActivity(), new EntryGestureListener());
        position = getArguments().getInt("Position");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Styling must come before populateEntry, which may reset the auto-link mask and relies on
        // it when deciding if content has clickable spans.
        prepareViewCreation();

        View rootView = ViewUtils.inflateSafely(inflater, R.layout.fragment_view_entry, container, false);
        applyTextStyle(rootView);
        populateEntry(rootView);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unregisterEntryReceiver();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // performClick is called before gesture handling; the detector's result decides whether
        // the touch is consumed.
        view.performClick();
        return gestureDetector.onTouchEvent(event);
    }

    private ScrollViewEx findContentScroll(View view) {
        return (ScrollViewEx) view.findViewById(R.id.svContent);
    }

    private TextView findContentView(View view) {
        return (TextView) view.findViewById(R.id.tvContent);
    }

    private TextView findTitleView(View view) {
        return (TextView) view.findViewById(R.id.tvTitle);
    }

    /**
     * Disables focus-driven scrolling, sets link detection and colors, applies the configured font
     * size, and in dark night mode overrides both text colors.
     */
    private void applyTextStyle(View view) {
        findContentScroll(view).suppressFocusScroll();
        findContentView(view).setAutoLinkMask(getAutoLinkMask());
        findContentView(view).setLinkTextColor(AppSettings.getLinkTextColor(getActivity()));
        AppSettings.applyViewEntryFontSize(getActivity(), findTitleView(view), findContentView(view));
        if (AppSettings.getResolvedBackground() == DiaryConstants.ThemeMode.Dark && AppSettings.isNightMode()) {
            findTitleView(view).setTextColor(getResources().getColor(R.color.entry_black_background_text_color));
            findContentView(view).setTextColor(getResources().getColor(R.color.entry_black_background_text_color));
        }
    }

    /**
     * Does nothing when the host has no entry for this position, leaving the views as they were.
     */
    private void populateEntry(View view) {
        ScrollView entryContentScrollView = findContentScroll(view);
        TextView entryTitle = findTitleView(view);
        TextView entryContent = findContentView(view);

        Entry entry = getEntry();
        if (entry != null) {
            if (TextUtils.isEmpty(entry.getTitle())) {
                entryTitle.setVisibility(View.GONE);
            }
            else {
                entryTitle.setVisibility(View.VISIBLE);
                // Link detection is switched off only when the title is non-empty and the content
                // ends with DiaryConstants.separator.
                if (entry.getContent().endsWith(DiaryConstants.separator)) {
                    findContentView(view).setAutoLinkMask(0);
                }
                if (isSearchMode()) {
                    highlightSearch(entryTitle, entry.getTitle(), AppSettings.getSearchQuery(getActivity()));
                }
                else {
                    entryTitle.setText(entry.getTitle());
                }
            }

            if (isSearchMode()) {
                highlightSearch(entryContent, entry.getContent(), AppSettings.getSearchQuery(getActivity()));
            }
            else {
                entryContent.setText(entry.getContent());
            }

            // Content is selectable only when it has no clickable spans
            boolean hasTexLinks = !ViewUtils.hasClickableSpans(entryContent);

            // The setter runs only on a change, so refreshing from the receiver does not reapply
            // it needlessly.
            if (hasTexLinks != entryContent.isTextSelectable()) {
                entryContent.setTextIsSelectable(hasTexLinks);
            }

            entryContentScrollView.setOnTouchListener(this);

            // Touches on content are sent to the gesture detector only when the text is spannable;
            // otherwise the listener is cleared so an earlier one does not linger.
            if (entryContent.getText() instanceof Spannable) {
                entryContent.setOnTouchListener(this);
            }
            else {
                entryContent.setOnTouchListener(null);
            }

            setLongPressEnabled(entryContent, hasTexLinks);
        }
    }

    /**
     * A long-click handler returning true consumes the press so nothing else reacts; returning
     * false passes it on to default handling such as selection.
     */
    private void setLongPressEnabled(TextView entryContent, boolean longPressEnabled) {
        if (longPressEnabled) {
            entryContent.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return false;
                }
            });
        }
        else {
            entryContent.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return true;
                }
            });
        }

        if (longPressEnabled != entryContent.isHapticFeedbackEnabled()) {
            entryContent.setHapticFeedbackEnabled(longPressEnabled);
        }
    }

    /**
     * Builds the Linkify mask from settings; with email and web enabled and phone disabled it is
     * EMAIL_ADDRESSES | WEB_URLS, and with none enabled it is 0.
     */
    private int getAutoLinkMask() {
        int mask = 0;
        if (AppSettings.isLinkTypeEmailAddressVisible()) {
            mask = mask | Linkify.EMAIL_ADDRESSES;
        }
        if (AppSettings.isLinkTypeWebAddressVisible()) {
            mask = mask | Linkify.WEB_URLS;
        }
        if (AppSettings.isLinkTypePhoneNumberVisible()) {
            mask = mask | Linkify.PHONE_NUMBERS;
        }
        return mask;
    }

    private Entry getEntry() {
        return listener.getEntry(position);
    }

    private long getEntryId() {
        return listener.getEntryId(position);
    }

    /**
     * Requires both the activity's search flag and a non-null saved query.
     */
    private boolean isSearchMode() {
        return getActivity().getIntent().getBooleanExtra("IsSearchMode", false)
                && AppSettings.getSearchQuery(getActivity()) != null;
    }

    private void registerEntryReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("net.dalbetro.android.mydiary.ENTRY_CHANGED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(entryChangedReceiver, filter);
    }

    private void unregisterEntryReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(entryChangedReceiver);
    }

    // Highlights every occurrence of the query; stops once 500 highlights have been made in total
    private void highlightMatches(int highlightColor, SpannableString spannableContent,
            String lowerCaseContent, String query) {
        // Starting at -1 makes the first search begin at 0; each later search starts one past the
        // last match, so overlaps count, e.g. query "aa" in "aaa" highlights offsets 0 and 1.
        int index = -1;
        do {
            index++;
            index = lowerCaseContent.indexOf(query, index);
            if (index != -1) {
                BackgroundColorSpan em = new BackgroundColorSpan(highlightColor);
                // Spans are placed on the original-case text at offsets found in the lowercase
                // copy.
                spannableContent.setSpan(em, index, index + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                highlightCount++;
            }
        }
        while (index != -1 && highlightCount < 500);
    }

    /**
     * Matches without regard to case, highlighting the whole query first and then each
     * space-separated word, so "red car" marks the phrase and also every "red" and "car".
     */
    public void highlightSearch(TextView view, String content, String query) {
        String lowerCaseContent = content.toLowerCase();
        String[] queryStrings = StringUtils.splitNonEmpty(query, " ");
        // If the theme lacks the attribute the color is 0.
        int highlightColor = ThemeUtils.getThemeColorOrZero(getActivity(), R.attr.viewEntrySearchTextHighlightColor);
        SpannableString spannableContent = new SpannableString(content);

        highlightMatches(highlightColor, spannableContent, lowerCaseContent, query.toLowerCase());

        for (String queryString : queryStrings) {
            String lowerCaseQueryString = queryString.toLowerCase();
            highlightMatches(highlightColor, spannableContent, lowerCaseContent, lowerCaseQueryString);
        }
        view.setText(spannableContent);
    }

    /**
     * Everything the fragment needs from its host: tap handling and the entry and id at a
     * position.
     */
    public interface EntryCallbacks {

        boolean handleDoubleTap(int position);

        void handleSingleTap(int position);

        Entry getEntry(int position);

        long getEntryId(int position);
    }
}
