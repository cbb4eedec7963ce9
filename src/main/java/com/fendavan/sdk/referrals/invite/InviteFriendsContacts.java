/*
 * Shows a frameless full-screen dialog listing the device contacts that have a phone number, lets
 * the user tick some, and on the invite button opens an SMS app addressed to them with a referral
 * message. onCreate sets the theme and content resolver, onCreateView inflates the list and either
 * fills it or, on API 23 and later, requests READ_CONTACTS, and onRequestPermissionsResult fills
 * it once granted. Ticked contact IDs are kept by InviteFriendsCursorAdapter; sendSms turns them
 * into phone numbers, asks RokoLinks for a referral link and builds the SMS intent in that
 * callback. Context and scheme are static, so every instance shares them.
 */
package com.fendavan.sdk.referrals.invite;

import android.Manifest;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fendavan.sdk.R;
import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.links.ResponseCreateLink;
import com.fendavan.sdk.links.RokoLinkType;
import com.fendavan.sdk.links.RokoLinks;
import com.fendavan.sdk.share.RokoShareChannelType;
import com.fendavan.sdk.tools.RokoTools;

import java.util.List;
import java.util.Set;

public class InviteFriendsContacts extends DialogFragment {

    private static List<InviteFriendsContactModel> contactList;
    private ContentResolver cr;
    /**
     * Kept so that onRequestPermissionsResult can fill the list and wire the invite button after
     * the view was created.
     */
    private View view;
    private static InviteFriendsScheme scheme;
    private static Context context;
    /**
     * Also read by onDismiss to release the adapter's cursor.
     */
    private ListView friendsList;

    /**
     * Leaves cr unset until onCreate; context and scheme come from the static fields set by the
     * other constructor.
     */
    public InviteFriendsContacts() {
    }

    /**
     * Context and scheme go into static fields, so they are shared by every instance and outlive
     * this one. onCreate sets cr again from the activity, so a recreated dialog has it too.
     */
    public InviteFriendsContacts(Context context, InviteFriendsScheme scheme) {
        InviteFriendsContacts.context = context;
        InviteFriendsContacts.scheme = scheme;
        cr = InviteFriendsContacts.context.getContentResolver();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cr = getActivity().getContentResolver();
        // Material theme from Lollipop on, Holo before it; STYLE_NO_FRAME drops the dialog frame
        // in both cases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Material_NoActionBar);
        } else {
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_NoActionBar);
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.invite_friends_layout, container, false);
        friendsList = (ListView) view.findViewById(R.id.invite_friends_list);
        // Uses the static context, so the check depends on the two-argument constructor having run
        // in this process.
        if (RokoTools.hasReadContactsPermission(context)) {
            setAdapterToFriendList(view, friendsList);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                // Request code 1 is not checked later; the result handler re-checks the permission
                // itself.
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1);
            }
        }
        return view;
    }

    private void sendSms(Set<String> contactIds) {
        StringBuilder arguments = new StringBuilder();
        // One placeholder per ID, comma-separated with no trailing comma: three IDs give "?,?,?".
        for (int i = 0; i < contactIds.size(); i++) {
            if (i == contactIds.size() - 1) {
                arguments.append("?");
                break;
            }
            arguments.append("?,");
        }

        String clause = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " in(" + arguments.toString() + ")";
        // Queries phone data rows, not contacts, so a contact with two numbers yields two rows and
        // both numbers are added.
        Cursor people = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, clause,
                contactIds.toArray(new String[0]), null);

        // Numbers are joined with ';' and each is followed by one, so numbers A and B give
        // "smsto:A;B;".
        StringBuilder phoneNumbersBuilder = new StringBuilder("smsto:");
        int indexPhone = people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        while (people.moveToNext()) {
            phoneNumbersBuilder.append(people.getString(indexPhone)).append(";");
        }
        people.close();

        // Used only by the pre-KitKat branch; the KitKat branch builds its own ACTION_SENDTO
        // intent under the same name.
        final Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Link creation is asynchronous, and the dialog is dismissed as soon as sendSms returns,
        // so the callback uses the static context and scheme rather than the fragment.
        RokoLinks.createLinkWithName(null, RokoLinkType.REFERRAL, null, RokoShareChannelType.SMS,
                RokoAccount.getLoginUser(context).referralCode, null, new RokoLinks.CallbackCreateLink() {
                    @Override
                    public void success(ResponseCreateLink responseCreateLink) {
                        if (responseCreateLink.isSuccess()) {
                            String message = "";
                            // With scheme text the message is "smsText code", then a newline and
                            // the link; without it the message begins with that newline.
                            if (scheme != null && scheme.inviteMessage != null && scheme.inviteMessage.smsText != null) {
                                message = scheme.inviteMessage.smsText + " " +
                                        RokoAccount.getLoginUser(context).referralCode;
                            }
                            if (responseCreateLink.data != null) {
                                message += "\n" + responseCreateLink.data.link;
                            }
                            // On KitKat and later, the message and the selected numbers go to the
                            // default SMS app when one is set, otherwise to any handler.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);
                                Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                                sendIntent.setData(Uri.parse(phoneNumbersBuilder.toString()));
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                                // The text is put under both EXTRA_TEXT and "sms_body" so the
                                // receiving app can read it from either key.
                                sendIntent.putExtra("sms_body", message);
                                if (defaultSmsPackageName != null) {
                                    sendIntent.setPackage(defaultSmsPackageName);
                                }
                                context.startActivity(sendIntent);

                            } else {
                                sendIntent.putExtra("sms_body", message);
                                sendIntent.setData(Uri.parse(phoneNumbersBuilder.toString()));
                                context.startActivity(sendIntent);
                            }
                        }
                    }

                    // On failure nothing is shown and no SMS app opens.
                    @Override
                    public void failure(String s) {
                    }
                });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // changeCursor(null) closes the contacts cursor the adapter owns; the adapter is absent if
        // permission was never granted.
        if (friendsList != null && friendsList.getAdapter() != null) {
            ((InviteFriendsCursorAdapter) friendsList.getAdapter()).changeCursor(null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Reads the permission again instead of grantResults, so any request code fills the list
        // once access exists.
        if (RokoTools.hasReadContactsPermission(context)) {
            setAdapterToFriendList(view, friendsList);
        }
    }

    private void setAdapterToFriendList(View view, ListView friendsList) {
        // Only contacts with at least one phone number, sorted by display name; the adapter keeps
        // this cursor until onDismiss.
        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
                ContactsContract.Contacts.HAS_PHONE_NUMBER + " > ?", new String[]{"0"}, ContactsContract.Contacts.DISPLAY_NAME);

        // From and to are empty because the adapter's getView binds every row itself.
        final InviteFriendsCursorAdapter adapter = new InviteFriendsCursorAdapter(context, cursor,
                new String[]{}, new int[]{}, 0);
        friendsList.setAdapter(adapter);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the adapter's live selection set; an empty set still reaches sendSms.
                sendSms(adapter.getSelected());
                InviteFriendsContacts.this.dismiss();
            }
        };

        view.findViewById(R.id.invite_btn).setOnClickListener(onClickListener);

    }
}
