/*
 * Wraps another list adapter whose items are NotificationObject records, and inserts a header row
 * before the first item of each company name, so a list shows notifications grouped by account.
 * findSections fills mSections, mapping each section name to its header's position in the combined
 * list. getIndexForPosition turns a combined position into an index in the inner adapter by
 * subtracting the headers above it. Each ListAdapter call is answered from that map or forwarded
 * to the inner adapter at the translated index, so the map must be rebuilt through
 * notifyDataSetChanged whenever the inner data changes.
 */
package com.mivodor.mobile.android.db;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.mobsandgeeks.adapters.SimpleSectionAdapter;
import com.squareup.picasso.Picasso;
import com.mivodor.mobile.android.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class NotificationSectionAdapter extends BaseAdapter {
    static final boolean DEBUG = false;
    /**
     * Log tag is taken from the library section adapter's class name, not from this class.
     */
    static final String TAG = SimpleSectionAdapter.class.getSimpleName();

    /**
     * Views
     */
    private static final int VIEW_TYPE_SECTION_HEADER = 0;

    /**
     * Objects to handle count and position of sections and items.
     */
    private LinkedHashMap<String, Integer> mSections;

    /**
     * Context to be used to infalte views
     */
    private Context mContext;

    /**
     * List Adapter which provides the data items of list.
     */
    private BaseAdapter mListAdapter;

    public NotificationSectionAdapter(final Context context,
                                      final BaseAdapter listAdapter) {
        super();

        if (context == null) {
            throw new IllegalArgumentException("context cannot be null.");
        }

        if (listAdapter == null) {
            throw new IllegalArgumentException("listAdapter cannot be null.");
        }

        mContext = context;
        mListAdapter = listAdapter;
        // Insertion order of the map follows the order in which section names are first met, which
        // is also the order of their header positions.
        mSections = new LinkedHashMap<String, Integer>();

        // Sections are built here so that getCount and position lookups work before the first
        // notifyDataSetChanged.
        findSections();
    }

    /**
     * Use this method for validating the given text view resource id.
     */
    private boolean isTextView(final Context context, final int layoutId, final int textViewId) {
        // Inflates the layout with no parent only to test whether the id resolves to a TextView.
        View layout = View.inflate(context, layoutId, null);
        View tv = layout.findViewById(textViewId);

        return tv instanceof TextView;
    }

    /* (non-Javadoc)
     * @see android.widget.ListAdapter#getCount()
     */
    @Override
    public int getCount() {
        int count = 0;

        try {
            // Each section adds exactly one header row to the inner adapter's item count.
            count = mListAdapter.getCount() + getSectionCount();
        }catch (Exception e)
        {
            Crashlytics.logException(e);
            // If the inner adapter throws, the list still reports the header rows that are already
            // known.
            return getSectionCount();
        }

        return count;
    }

    /* (non-Javadoc)
    * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
    */
    @Override
    public View getView(int position, final View convertView, final ViewGroup parent) {
        View res = convertView;
        SectionHolder currentSection = null;
        // Headers report view type 0 and inner items report their own type plus one, so a recycled
        // convertView always comes from a row of the same kind.
        int viewtype = getItemViewType(position);
        if (viewtype == VIEW_TYPE_SECTION_HEADER) {
            if (res == null) {
                // Inflate layout for the section header from the provided custom view.
                res = View.inflate(mContext, R.layout.listview_header_notification, null);

                // Create holder for the section header view.
                currentSection = new SectionHolder();
                currentSection.titleTextView = res.findViewById(R.id.companyName);
                currentSection.companyImageView = res.findViewById(R.id.companyIcon);
                currentSection.deleteButton = res.findViewById(R.id.companyDelete);

                // Set holder in the view.
                res.setTag(currentSection);
            } else {
                // View is available, retrieve section holder from the view and use it.
                currentSection = (SectionHolder) res.getTag();
            }
        } else {
            // Headers are excluded from the index, so the inner adapter sees only its own item
            // indexes.
            int itemIndex = getIndexForPosition(position);
            // Retrieve view for list item from the subclass.
            res = mListAdapter.getView(itemIndex, res, parent);
        }

        // Set/Update data to the section header view.
        if (currentSection != null) {
            // For a header, getIndexForPosition yields the index of the first item after it, so
            // this is the section's first notification and supplies the account shown in the
            // header.
            NotificationObject currentItem = (NotificationObject) getItem(position);
            AccountObject account = currentItem.getAccount();
            if(account != null) {
                currentSection.titleTextView.setText(account.getCompanyName());
                // The account id on the delete button lets a click handler know which account the
                // header belongs to.
                currentSection.deleteButton.setTag(account.getId());
                Picasso.with(mContext).load(account.getIconAddress()).into(currentSection.companyImageView);
            } else {
                // With no account, a recycled header is cleared, and its delete finds no account.
                currentSection.titleTextView.setText("");
                currentSection.deleteButton.setTag(currentItem.getAccountID());
                // In Picasso, a null path cancels any earlier load into this recycled image view
                // instead of leaving the previous company's icon.
                Picasso.with(mContext).load((String) null).into(currentSection.companyImageView);
            }
        }

        return res;
    }

    /* (non-Javadoc)
     * @see android.widget.ListAdapter#areAllItemsEnabled()
     */
    @Override
    public boolean areAllItemsEnabled() {
        // Header rows are never enabled, so every item is enabled only when there are no sections
        // at all.
        return mListAdapter.areAllItemsEnabled() && (mSections.size() == 0);
    }

    /* (non-Javadoc)
     * @see android.widget.ListAdapter#getItemViewType(int)
     */
    @Override
    public int getItemViewType(int position) {
        int indexForPosition = getIndexForPosition(position);
        // A position is a header exactly when it is one of the stored header positions, and the
        // inner view types are shifted up by one to leave 0 for headers.
        return mSections.values().contains(position) ? VIEW_TYPE_SECTION_HEADER : mListAdapter.getItemViewType(indexForPosition) + 1;
    }

    /* (non-Javadoc)
     * @see android.widget.ListAdapter#getViewTypeCount()
     */
    @Override
    public int getViewTypeCount() {
        return mListAdapter.getViewTypeCount() + 1;
    }

    /* (non-Javadoc)
     * @see android.widget.ListAdapter#isEnabled(int)
     */
    @Override
    public boolean isEnabled(int position) {

        // Headers cannot be clicked or selected, and other rows defer to the inner adapter at
        // their translated index.
        return mSections.values().contains(position) ? false : mListAdapter.isEnabled(getIndexForPosition(position));
    }

    /* (non-Javadoc)
     * @see android.widget.ListAdapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return mListAdapter.getItem(getIndexForPosition(position));
    }

    /* (non-Javadoc)
     * @see android.widget.ListAdapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {

        return mListAdapter.getItemId(getIndexForPosition(position));

    }

    /* (non-Javadoc)
     * @see android.widget.BaseAdapter#notifyDataSetChanged()
     */
    @Override
    public void notifyDataSetChanged() {
        // The order matters: the inner adapter updates first, sections are recomputed from its new
        // data, and only then are this adapter's observers told to requery positions.
        mListAdapter.notifyDataSetChanged();
        findSections();
        super.notifyDataSetChanged();
    }

    /**
     * Counts the headers strictly above the position and subtracts them. For items A0, A1, B2, the
     * headers sit at 0 and 3. Position 4 has two headers above it, giving index 2. Position 3, the
     * B header, has one header above it, which also gives 2, the first item of its section.
     */
    public int getIndexForPosition(int position) {
        int total = 0;
        for (Map.Entry<String, Integer> entry : mSections.entrySet()) {
            if (entry.getValue() < position)
                total++;
        }
        return position - total;
    }

    public void findSections() {
        synchronized (this) {
            try {
                int count = mListAdapter.getCount();
                // The map is rebuilt from scratch on each call, and if an exception is thrown part
                // way through, the map keeps only the sections found so far.
                mSections.clear();
                String sectionName = "";
                int section = 0;
                int sectionItemIndex = 0;
                for (sectionItemIndex = 0; sectionItemIndex < count; sectionItemIndex++) {
                    NotificationObject currentNotificationObject = (NotificationObject) mListAdapter.getItem(sectionItemIndex);
                    AccountObject currentAccount = currentNotificationObject.getAccount();
                    if(currentAccount == null)
                    {
                        // All notifications with no account share this one section name.
                        sectionName = "Default Section";
                    }else
                    {
                        sectionName = currentAccount.getCompanyName();
                    }

                    // Only the first item with a given name creates a header. A later item whose
                    // name was already seen gets no new header and stays under the header of the
                    // nearest new name before it.
                    if (!mSections.containsKey(sectionName)) {
                        // The header goes just before this item, shifted by the number of headers
                        // already inserted. For items A, A, B, B gets header position 2 + 1 = 3.
                        mSections.put(sectionName, sectionItemIndex + section);
                        section++;
                    }
                }
            }catch (Exception e)
            {
                Crashlytics.logException(e);
            }
        }

        Crashlytics.log(Log.DEBUG, TAG, String.format("Found %d sections.", mSections.size()));
    }

    private int getSectionCount() {
        return mSections.size();
    }

    /**
     * Holds the header's child views in the view tag, so a recycled header does not need to look
     * them up again.
     */
    static class SectionHolder {
        public TextView titleTextView;
        public ImageView companyImageView;
        public ImageButton deleteButton;
    }
}
