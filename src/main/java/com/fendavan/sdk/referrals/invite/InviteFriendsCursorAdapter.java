/*
 * Binds the contacts cursor to rows holding a checkbox and a name, and records which contact IDs
 * the user ticked. getView moves the cursor to each position, reuses row views through a tag
 * holder, and restores each checkbox from selectedIds so recycled rows show the right state.
 * InviteFriendsContacts reads the set through getSelected when its invite button is pressed.
 */
package com.fendavan.sdk.referrals.invite;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.fendavan.sdk.R;

import java.util.HashSet;
import java.util.Set;

class InviteFriendsCursorAdapter extends SimpleCursorAdapter{

    private Context context;
    private class ViewHolder {
        CheckBox friendSelected;
        TextView friendInfo;
    }
    private int nameIndex;
    private int contactIdIndex;
    /**
     * Contact IDs as strings; it outlives row recycling, and a set keeps each ID at most once.
     */
    private Set<String> selectedIds = new HashSet<>();

    public InviteFriendsCursorAdapter(Context context, Cursor c, String[] from, int[] to, int flags) {
        super(context, R.layout.invite_friends_item_view, c, from, to, flags);
        this.context = context;
        // Column indexes are looked up once, so the cursor must be non-null and include
        // DISPLAY_NAME and _ID.
        nameIndex = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        contactIdIndex = c.getColumnIndex(ContactsContract.Contacts._ID);
        c.moveToFirst();
    }


    /**
     * Returns the live set, so later taps change what the caller holds.
     */
    public Set<String> getSelected() {
        return selectedIds;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // Position the cursor on the row being displayed
        getCursor().moveToPosition(i);
        ViewHolder holder;
        if (convertView == null) {
            convertView = this.newView(context, getCursor(), viewGroup);
            holder = new ViewHolder();
            holder.friendSelected = (CheckBox) convertView.findViewById(R.id.friend_selected);
            holder.friendInfo = (TextView) convertView.findViewById(R.id.friend_info);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.friendInfo.setText(String.format("%s", getCursor().getString(nameIndex)));
        final String contactId = getCursor().getString(contactIdIndex);
        // Recycled views keep their old checked state, so it is reset from the set on every bind.
        holder.friendSelected.setChecked(selectedIds.contains(contactId));
        final ViewHolder finalHolder = holder;
        // Listeners are replaced on each bind so they capture this row's contact ID rather than
        // the one the view showed before.
        holder.friendSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedIds.contains(contactId)) {
                    selectedIds.remove(contactId);
                    finalHolder.friendSelected.setChecked(false);
                } else {
                    selectedIds.add(contactId);
                    finalHolder.friendSelected.setChecked(true);
                }
            }
        });

        // Tapping anywhere on the row toggles the selection the same way as tapping the checkbox.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedIds.contains(contactId)) {
                    selectedIds.remove(contactId);
                    finalHolder.friendSelected.setChecked(false);
                } else {
                    selectedIds.add(contactId);
                    finalHolder.friendSelected.setChecked(true);
                }
            }
        });

        return convertView;
    }
}
