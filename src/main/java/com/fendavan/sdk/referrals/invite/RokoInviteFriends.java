/*
 * Shows a frameless, translucent dialog that invites the signed-in user to refer friends, styled
 * by a scheme fetched from the referrals invite settings endpoint. The static show rejects
 * anonymous users, and the overridden show also requires a referral code before the dialog is
 * added. onCreate sets the style and the image loader. onCreateView then inflates and wires the
 * views, and either applies the cached scheme or requests it and applies the result on the UI
 * thread. The invite button passes the scheme to the contacts dialog and the share button opens
 * the share flow, and each dismisses this dialog first.
 */
package com.fendavan.sdk.referrals.invite;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fendavan.sdk.R;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.http.ImageDownloadManager;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;
import com.fendavan.sdk.http.RokoHttp;
import com.fendavan.sdk.tools.RokoColorUtils;

public class RokoInviteFriends extends DialogFragment {

    /**
     * Appended to the configured API base URL to form the settings request.
     */
    private static final String INVITE_PAGE_SETTINGS = "/referrals/settings/invite";
    /**
     * Root of the inflated layout; setReferralsScheme styles it and makes it visible, so it must
     * run after onCreateView has set this.
     */
    View view;
    /**
     * Created in onCreate and used by setReferralsScheme to load the close button image.
     */
    private ImageDownloadManager fetcher;
    /**
     * Null until a load succeeds; the invite button passes whatever it holds at click time, so the
     * contacts dialog can receive null.
     */
    private InviteFriendsScheme referralsScheme;

    ImageButton closeButton;
    TextView closeText;
    TextView bannerText;
    TextView headlineText;
    Button inviteButton;
    Button shareButton;

    /**
     * Anonymous users only get an error log; for others the overridden show below adds the
     * referral code check.
     */
    public static void show(Activity activity) {
        if (!RokoAccount.anonymous()) {
            new RokoInviteFriends().show(activity.getFragmentManager(), "roko_referrals_invite");
        } else {
            Log.e("RokoInviteFriends.show", "current user is anonymous");
        }
    }

    /**
     * Shared by the close image and the close text; setReferralsScheme decides which of the two is
     * visible.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };

    /**
     * Gson maps the response body onto this envelope, and only data is taken from it.
     */
    class ReferralsInviteSettingsWithApiStatus {
        public String apiStatusCode;
        public InviteFriendsScheme data;
    }

    protected interface InviteSchemeCallback {
        public void success(InviteFriendsScheme referralsScheme);
    }

    /**
     * On success the scheme is cached in the field so later clicks and a rebuilt view can reuse
     * it. On failure the callback gets null, so the view is shown unstyled.
     */
    protected void loadInviteSchemeFromPortal(final InviteSchemeCallback callback) {
        RokoHttp.GET(RokoMobi.getSettings().apiUrl + INVITE_PAGE_SETTINGS, null, new ResponseCallback() {
            @Override
            public void success(Response r) {
                Log.i("loadInviteSchemeFromPortal", "success: " + r.body);
                // Parses the whole JSON body into the envelope before the scheme is cached in the
                // field.
                ReferralsInviteSettingsWithApiStatus settings = new Gson().fromJson(r.body, ReferralsInviteSettingsWithApiStatus.class);
                referralsScheme = settings.data;
                callback.success(referralsScheme);
            }

            @Override
            public void failure(Response r) {
                Log.i("loadInviteSchemeFromPortal", "failure: " + r.code);
                callback.success(null);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A frameless style over a translucent theme lets the layout's own background, or the
        // scheme's color, show over the activity.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar);
        // Built once per fragment instance, before onCreateView can trigger setReferralsScheme.
        fetcher = new ImageDownloadManager(3);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.referrals_layout, container);

        closeButton = (ImageButton) view.findViewById(R.id.close_image_button);
        closeText = (TextView) view.findViewById(R.id.close_text);
        bannerText = (TextView) view.findViewById(R.id.banner_text);
        headlineText = (TextView) view.findViewById(R.id.headline_text);
        inviteButton = (Button) view.findViewById(R.id.invite_button);
        shareButton = (Button) view.findViewById(R.id.share_button);

        closeButton.setOnClickListener(onClick);
        closeText.setOnClickListener(onClick);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses first, then opens the contacts dialog on the same activity with the
                // scheme loaded so far, which is null if loading failed or is still pending.
                dismiss();
                new InviteFriendsContacts(getActivity(), referralsScheme).show(getActivity().getFragmentManager(), "roko_referrals_share");
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                InviteFriendsShare.show(getActivity());
            }
        });

        // A scheme already cached on this instance, for example when the view is rebuilt, is
        // applied at once without a new request.
        if (referralsScheme == null) {
            loadInviteSchemeFromPortal(new InviteSchemeCallback() {
                @Override
                public void success(final InviteFriendsScheme referralsScheme) {
                    // If the fragment has been detached when the response arrives, styling is
                    // skipped, though the field was already set inside loadInviteSchemeFromPortal.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // This is the callback parameter, which shadows the field and is
                                // null when the request failed.
                                setReferralsScheme(referralsScheme);
                            }
                        });
                    }
                }
            });
        } else {
            setReferralsScheme(referralsScheme);
        }

        return view;
    }

    /**
     * A null scheme skips all styling but still makes the view visible. Otherwise the nested
     * actionButtons, navigation and headline objects and their font entries are read without
     * checks, so the scheme must contain them.
     */
    protected void setReferralsScheme(final InviteFriendsScheme referralsScheme) {
        if (referralsScheme != null) {
            if (referralsScheme.backgroundColor != null) {
                view.setBackgroundColor(RokoColorUtils.getColor(referralsScheme.backgroundColor));
            }
            if (referralsScheme.actionButtons.closeButtonEnabled) {
                // Text mode hides the image button and styles the text; image mode does the
                // reverse. If the close button is disabled, both keep their layout visibility.
                if (referralsScheme.actionButtons.useTextForCloseButton) {
                    closeButton.setVisibility(View.GONE);
                    closeText.setVisibility(View.VISIBLE);
                    closeText.setText(referralsScheme.actionButtons.closeButtonText);
                    closeText.setTextSize(referralsScheme.actionButtons.closeButtonTextFont.size);
                    closeText.setTextColor(RokoColorUtils.getColor(referralsScheme.actionButtons.closeButtonTextFont.color));
                } else {
                    closeText.setVisibility(View.GONE);
                    closeButton.setVisibility(View.VISIBLE);
                    // Loads the first URL of the close image group into the button through the
                    // fetcher.
                    fetcher.loadImage(referralsScheme.actionButtons.closeButtonImageFileGroup.getFirstUrl(), closeButton);
                }
            }
            bannerText.setText(referralsScheme.navigation.bannerText);
            bannerText.setTextSize(referralsScheme.navigation.bannerTextFont.size);
            bannerText.setTextColor(RokoColorUtils.getColor(referralsScheme.navigation.bannerTextFont.color));
            headlineText.setText(referralsScheme.headline.headlineText);
            headlineText.setTextSize(referralsScheme.headline.headlineTextFont.size);
            headlineText.setTextColor(RokoColorUtils.getColor(referralsScheme.headline.headlineTextFont.color));
            inviteButton.setText(referralsScheme.actionButtons.inviteButtonText);
            inviteButton.setBackgroundColor(RokoColorUtils.getColor(referralsScheme.actionButtons.inviteButtonColor));
            inviteButton.setTextSize(referralsScheme.actionButtons.inviteButtonTextFont.size);
            inviteButton.setTextColor(RokoColorUtils.getColor(referralsScheme.actionButtons.inviteButtonTextFont.color));
            // When sharing is disabled, the share button keeps the visibility its layout gives it.
            if (referralsScheme.actionButtons.shareButtonEnabled) {
                shareButton.setText(referralsScheme.actionButtons.shareButtonText);
                shareButton.setBackgroundColor(RokoColorUtils.getColor(referralsScheme.actionButtons.shareButtonColor));
                shareButton.setTextSize(referralsScheme.actionButtons.shareButtonTextFont.size);
                shareButton.setTextColor(RokoColorUtils.getColor(referralsScheme.actionButtons.shareButtonTextFont.color));
                shareButton.setVisibility(View.VISIBLE);
            }
        }
        // Runs for both a styled and a null scheme, so the view is always revealed once a result
        // is handled.
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Every show call, including the static one, requires a referral code on the stored login
        // user; otherwise it only logs under the given tag.
        if (RokoAccount.getLoginUser(RokoMobi.getInstance().getApplicationContext()).referralCode != null) {
            super.show(manager, tag);
        } else {
            Log.i(tag, "current user doesn't have referral code");
        }
    }
}
