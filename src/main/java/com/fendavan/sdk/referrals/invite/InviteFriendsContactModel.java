/*
 * Holds one contact's name, phone number and selection flag, ordered by name so lists of them sort
 * alphabetically.
 */
package com.fendavan.sdk.referrals.invite;

public class InviteFriendsContactModel implements Comparable<InviteFriendsContactModel> {

    public String name;
    public String phone;
    public boolean selected = false;

    public InviteFriendsContactModel(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    @Override
    public int compareTo(InviteFriendsContactModel another) {
        // Case-sensitive comparison; a null name on either side throws.
        return this.name.compareTo(another.name);
    }
}
