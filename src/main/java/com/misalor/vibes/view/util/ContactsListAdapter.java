/*
 * Turns a list of contacts into list rows, with a case-insensitive name filter and an alphabetical
 * section index for fast scrolling. The constructor keeps the full list and builds an index of
 * first letters from it; the filter replaces filteredContacts with a new list and refreshes the
 * view, and getCount, getItem and getPositionForSection all read whichever list is current. Each
 * row keeps its child views in a ListItemValues tag, which fills in name, vibe text and status
 * icon and starts a ContactImageLoader for the photo.
 */
package com.misalor.vibes.view.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.misalor.vibes.DataProvider;
import com.misalor.vibes.R;
import com.misalor.vibes.domain.Contact;
import com.misalor.vibes.domain.Vibe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Class for displaying a {@link List} of {@link Contact}s into a {@link ListView}
 * 
 * This class implements the {@link Filterable} and {@link SectionIndexer} interfaces.
 * 
 */
public class ContactsListAdapter extends ArrayAdapter<Contact> implements SectionIndexer {

    private List<Contact> contacts;
    /**
     * Starts as the very same object as contacts, and getPositionForSection compares the two by
     * identity to tell whether a filter is active. Every published filter result is a new list, so
     * once a filter runs the two never match again, not even for an empty query.
     */
    private List<Contact> filteredContacts;

    /**
     * Maps each upper-cased initial to the lowest index in contacts with that initial. The loop
     * runs backwards, so earlier entries overwrite later ones. For "anna", "Bob", "alex", 'A' ends
     * at 0 and 'B' at 1.
     */
    private HashMap<Character, Integer> indexer;
    /**
     * The distinct initials sorted by character value; a section number is an index into this
     * array.
     */
    private Character[] selections;

    private Filter filter;

    /**
     * Constructor
     * 
     * @param context application context
     * @param contacts The original list of all contacts
     */
    public ContactsListAdapter(Context context, List<Contact> contacts) {
        super(context, R.layout.contacts_list_item, R.id.contact_name, contacts);
        this.contacts = contacts;
        this.filteredContacts = contacts;

        indexer = new HashMap<Character, Integer>();
        for (int i = contacts.size() - 1; i >= 0; i--) {
            Contact c = contacts.get(i);
            if (c.getDisplayName() != null && c.getDisplayName().length() > 0) {
                indexer.put(c.getDisplayName().toUpperCase().charAt(0), i);
            }
        }

        Vector<Character> v = new Vector<Character>(indexer.keySet());
        Collections.sort(v);
        selections = new Character[v.size()];
        v.toArray(selections);
    }

    @Override
    public int getCount() {
        return filteredContacts.size();
    }

    @Override
    public Contact getItem(int position) {
        return filteredContacts.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates or reuses the row and reads its item through the overridden
        // getItem, so it uses the filtered list.
        View v = super.getView(position, convertView, parent);
        Contact c = getItem(position);

        ListItemValues tag;
        // Recycled rows keep their ListItemValues, so the child views are looked up only once per
        // row view.
        if (v.getTag() != null) {
            tag = (ListItemValues) v.getTag();
        } else {
            tag = new ListItemValues();
            tag.findViews(v);
            v.setTag(tag);
        }
        tag.adjustViewToContact(c);

        return v;
    }

    @Override
    public int getPositionForSection(int section) {
        // The section must lie within selections, or the array access throws.
        char c = selections[section];
        if (filteredContacts == contacts) {
            return indexer.get(c);
        }
        // While filtered, the first shown contact whose initial is at or after the section's, else
        // the last one.
        for (int i = 0; i < filteredContacts.size(); i++) {
            // Filtered lists only ever hold contacts with non-null names, so this call does not
            // need a null check. For shown names "Carl" and "Dora", section 'B' gives 0 and 'E'
            // gives 1; an empty list gives -1.
            String name = filteredContacts.get(i).getDisplayName();
            if (name.length() > 0 && name.toUpperCase().charAt(0) >= c) {
                return i;
            }
        }
        return filteredContacts.size() - 1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Every position reports section 0.
        return 0;
    }

    @Override
    public Object[] getSections() {
        return selections;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ContactsFilter();
        }
        return filter;
    }

    /**
     * Filter class for contact list
     */
    private class ContactsFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<Contact> filteredResults = new ArrayList<Contact>();
            String con = constraint.toString();
            con = con.toLowerCase();
            // Always searches the full list, so each new query starts from all contacts rather
            // than narrowing the previous result.
            for (Contact c : contacts) {
                if (c.getDisplayName() != null && c.getDisplayName().toLowerCase().contains(con)) {
                    filteredResults.add(c);
                }
            }
            FilterResults results = new FilterResults();
            results.values = filteredResults;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter delivers this on the UI thread, so swapping the list and notifying here does
            // not race with getView.
            filteredContacts = (List<Contact>) results.values;
            ContactsListAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * Container class for setting contact's name, vibe and icons
     */
    public class ListItemValues {

        private TextView nameTextView;
        private TextView vibeNameView;

        private ImageView contactImageView;
        private ImageView statusImageView;

        /**
         * Find the views from the parent view
         * 
         * @param parent parent {@link View} where to look for the necessary views
         */
        public void findViews(View parent) {
            nameTextView = (TextView) parent.findViewById(R.id.contact_name);
            vibeNameView = (TextView) parent.findViewById(R.id.contact_vibe);
            contactImageView = (ImageView) parent.findViewById(R.id.contact_image);
            statusImageView = (ImageView) parent.findViewById(R.id.status_image);
        }

        /**
         * Assign the necessary values to the text fields and icons.
         * 
         * @param c contact
         */
        public void adjustViewToContact(Contact c) {
            nameTextView.setText(c.getDisplayName());

            // Resets the photo first so a recycled row never shows the previous contact's picture.
            // The loader tags the view with this contact's id and only sets its bitmap if the tag
            // still matches.
            contactImageView.setImageResource(R.drawable.ic_contact_picture);
            ContactImageLoader cil = new ContactImageLoader(getContext(), c.getId(), contactImageView);
            cil.setImage();

            boolean showVibeIcon = false;
            Vibe vibe = c.getVibe();
            if (vibe != null && vibe.getType() != Vibe.ItemType.DEFAULT) {
                showVibeIcon = true;
                vibeNameView.setText(vibe.getText());
                vibeNameView.setVisibility(View.VISIBLE);
            } else {
                vibeNameView.setVisibility(View.GONE);
            }

            // If a contact is not selected, this branch needs showVibeIcon, which implies a
            // non-null vibe. A selected contact short-circuits the ternary, so vibe is never read
            // there.
            if (c.isSelected() || showVibeIcon) {
                statusImageView.setVisibility(View.VISIBLE);
                // Selection wins. Otherwise the VIBE_OFF vibe gets the vibrate-off icon, and other
                // vibes get their type's icon.
                statusImageView.setImageResource(c.isSelected() ? R.drawable.action_success
                    : vibe.getId().equals(DataProvider.VIBE_OFF) ? R.drawable.ic_vibrate_off
                        : vibe.getType().getIcon());
            } else {
                // INVISIBLE keeps the icon's space in the layout, unlike the GONE used for the
                // vibe text.
                statusImageView.setVisibility(View.INVISIBLE);
            }

        }

        /**
         * @return the nameTextView
         */
        public TextView getNameTextView() {
            return nameTextView;
        }

        /**
         * @return the contactImageView
         */
        public ImageView getContactImageView() {
            return contactImageView;
        }

        /**
         * @return the statusImageView
         */
        public ImageView getStatusImageView() {
            return statusImageView;
        }
    }
}
