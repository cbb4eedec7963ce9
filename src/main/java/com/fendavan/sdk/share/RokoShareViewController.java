/*
 * Shows a share dialog whose layout is inflated hidden and is then styled and filled with share
 * channels once a share scheme is available, either already held by the RokoShare or fetched
 * through loadSchemeFromPortal with a callback. Static factory methods build the controller and
 * its RokoShare. onCreate starts the share, onCreateView and onConfigurationChanged rebuild the
 * view, and setShareScheme applies colors, fonts, images and the channel grid. Tapping a channel
 * passes its type to RokoShare.send, while the close controls dismiss the dialog, which closes the
 * share and can finish the host activity. The RokoShare survives fragment recreation through a
 * static map filled in onSaveInstanceState.
 */
package com.fendavan.sdk.share;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendavan.sdk.R;
import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.base.Navigation;
import com.fendavan.sdk.base.Preview;
import com.fendavan.sdk.base.RokoShareChannel;
import com.fendavan.sdk.http.ImageDownloadManager;
import com.fendavan.sdk.tools.RokoColorUtils;
import com.fendavan.sdk.instabot.InstabotActivity;
import com.fendavan.sdk.tools.RokoTools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RokoShareViewController extends DialogFragment {


	/**
	 * Holds the content, the scheme and the send logic; it is null only when a recreated fragment
	 * finds no entry in savedObject, and onCreate then dismisses.
	 */
	public RokoShare shareManager;
	public Bitmap backgroundImage;
	public String displayMessage;
	/**
	 * Set to true by both factory methods that start a portal scheme load.
	 */
	protected boolean shouldLoadSchemeFromPortal = false;
	/**
	 * Written to the Bundle and read back in onCreate, so a recreated dialog still finishes the
	 * activity when dismissed.
	 */
	private boolean finishActivityOnDismiss;
	/**
	 * Shared by every instance and replaced by each constructor except the no-argument one;
	 * createDialog and the thumbnail code read it, so a fragment recreated by the framework relies
	 * on a value set earlier in the same process.
	 */
	private static Context context;
	/**
	 * Image loader shared across instances and replaced by each constructor that takes arguments.
	 */
	private static ImageDownloadManager fetcher;
	protected View view;
	private RokoShareChannelAdapter adapter;

	protected LinearLayout mBackground;
	protected ImageButton mClose;
	protected TextView mCloseTxt;
	protected LinearLayout mDoneLayout;
	protected Button mCancel;
	protected ImageButton mCancelImg;
	protected ImageView mMessageViewthumbnail;
	protected TextView mMessageViewText;
	protected TextView mPrompt;
	protected GridView mChannelGridView;

	/**
	 * Process-wide store that carries the RokoShare across fragment recreation, since the object
	 * is put here rather than in the Bundle; its contents last only as long as the process.
	 */
	private static final Map<String, Object> savedObject = new HashMap<String, Object>();

	/**
	 * Public no-argument constructor used when the framework recreates the fragment; shareManager
	 * is then restored in onCreate when this process still keeps it.
	 */
	public RokoShareViewController() {
	}

	/**
	 * Builds a fresh RokoShare for the context, passing null as its second argument, and sets the
	 * shared context and image loader.
	 */
	private RokoShareViewController(Context context) {
		this();
		RokoShareViewController.context = context;
		fetcher = new ImageDownloadManager(3);
		shareManager = new RokoShare(context, null);
	}

	private RokoShareViewController(Context context, boolean referral) {
		this(context);
		shareManager.referral = referral;
	}

	/**
	 * Wraps an existing RokoShare and takes the shared context from it.
	 */
	private RokoShareViewController(RokoShare shareManager) {
		this();
		this.shareManager = shareManager;
		RokoShareViewController.context = shareManager.context;
		fetcher = new ImageDownloadManager(3);
	}

	/**
	 * Starts the scheme load right away, so by the time the view is created shareScheme may
	 * already be set and setShareScheme runs directly.
	 */
	public static RokoShareViewController buildControllerWithContentId(
			String contentId, Context context) {
		RokoShareViewController controller = new RokoShareViewController(
				context);
		controller.shareManager.contentId = contentId;
		controller.shouldLoadSchemeFromPortal = true;
		controller.shareManager.loadSchemeFromPortal();
		return controller;
	}

	/**
	 * Returns null when no user is logged in; otherwise the user's referral code becomes the
	 * content id and the share is flagged as a referral.
	 */
	public static RokoShareViewController buildReferralShareController(
			Context context) {
		RokoShareViewController controller = null;

		if (RokoAccount.getLoginUser(context) != null) {

			controller = new RokoShareViewController(context, true);
			controller.shareManager.contentId = RokoAccount.getLoginUser(
					context).referralCode; // use referralCode as contentId
			controller.shouldLoadSchemeFromPortal = true;
			controller.shareManager.loadSchemeFromPortal();
		}

		return controller;
	}

	/**
	 * Inflates a new layout on each call and replaces view and every widget field, so
	 * setShareScheme must run after it to style the new widgets; all four close controls share the
	 * dismissing listener.
	 */
	private void createDialog() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.share_layout, null);
		view.setVisibility(View.GONE);// hide layout until the share scheme is loaded and set
		
		mClose = (ImageButton) view.findViewById(R.id.share_close);
		mCloseTxt = (TextView) view.findViewById(R.id.share_close_text);
		mDoneLayout = (LinearLayout) view
				.findViewById(R.id.share_cancel_layout);
		mCancel = (Button) view.findViewById(R.id.share_cancel);
		mCancelImg = (ImageButton) view.findViewById(R.id.share_cancel_img);
		mBackground = (LinearLayout) view.findViewById(R.id.share_bg);
		mMessageViewthumbnail = (ImageView) view
				.findViewById(R.id.message_view_thumbnail);
		mMessageViewText = (TextView) view
				.findViewById(R.id.message_view_text);
		mPrompt = (TextView)view.findViewById(R.id.prompt_view_text);
		mChannelGridView = (GridView) view.findViewById(R.id.share_channel);
		
		mClose.setOnClickListener(onClick);
		mCancel.setOnClickListener(onClick);	
		mCancelImg.setOnClickListener(onClick);
		mCloseTxt.setOnClickListener(onClick);
	}

	/**
	 * Only builds the controller around the given share; nothing appears until show is called.
	 */
	public static RokoShareViewController showWithRokoShare(RokoShare share) {
		return new RokoShareViewController(share);
	}

	/**
	 * Rebuilds the layout for the new configuration and swaps it into the existing dialog; when no
	 * scheme is held yet, it loads one and applies it on the UI thread, skipping that step if the
	 * fragment has lost its activity.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		createDialog();
		if (shareManager.shareScheme == null) {
			shareManager.loadSchemeFromPortal(new RokoShare.Callback() {
				@Override
				public void success(RokoShareScheme scheme) {
					if (getActivity() != null){
						getActivity().runOnUiThread(new Runnable(){

							@Override
							public void run() {
								setShareScheme(shareManager.shareScheme);
							}
							
						});
					}
				}
			});
		} else {
			setShareScheme(shareManager.shareScheme);
		}
		// The new view stays hidden until setShareScheme makes it visible.
		getDialog().setContentView(view);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("finishActivityOnDismiss")) {
			this.finishActivityOnDismiss = savedInstanceState
					.getBoolean("finishActivityOnDismiss");
		}
		// The frameless translucent style means only the layout's own background shows.
		setStyle(DialogFragment.STYLE_NO_FRAME,
				android.R.style.Theme_Translucent_NoTitleBar);
		// Recovers the RokoShare that onSaveInstanceState stored when the framework recreated the
		// fragment through the no-argument constructor.
		if (shareManager == null && savedObject.containsKey("shareManager")) {
			shareManager = (RokoShare) RokoShareViewController.savedObject
					.get("shareManager");
		}
		if(shareManager != null){
			// Runs on every creation that finds a share manager, recreation included.
			shareManager.shareBegin();
		} else {
			// Recreated in a new process: the share and its content are gone, so the dialog closes.
			setShowsDialog(false);
			dismiss();
		}
		
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Returns no view when onCreate found no share, which matches the dismiss there.
		if (shareManager == null) {
			return null;
		}
		createDialog();
		if (shareManager.shareScheme == null) {
			// The callback switches to the UI thread before it touches any views.
			shareManager.loadSchemeFromPortal(new RokoShare.Callback() {
				@Override
				public void success(RokoShareScheme scheme) {
					if (getActivity() != null){
						getActivity().runOnUiThread(new Runnable(){

							@Override
							public void run() {
								setShareScheme(shareManager.shareScheme);
							}
							
						});
					}
				}
			});
		} else {
			setShareScheme(shareManager.shareScheme);
		}

		return view;
	}

	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			RokoShareViewController.this.dismiss();
		}
	};

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Ends the share each time the dialog goes away, whichever control closed it, then runs
		// InstabotActivity's post action.
		shareManager.shareClose();
		InstabotActivity.doPostAction();

		if (this.finishActivityOnDismiss && getActivity() != null) {
			getActivity().finish();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the flag goes into the Bundle; the share object goes into the static map.
		RokoShareViewController.savedObject.put("shareManager", shareManager);
		outState.putBoolean("finishActivityOnDismiss",
				this.finishActivityOnDismiss);
	}

	/**
	 * A null scheme leaves the layout hidden. Thumbnail priority is the scheme's static image when
	 * static mode is on and files exist, then the share's own preview, then the scheme's preview
	 * URI; with none of these, the thumbnail keeps its layout visibility.
	 */
	protected void setShareScheme(RokoShareScheme scheme) {
		if (scheme == null)
			return;

		if(scheme.backgroundColor != null ){
			mBackground.setBackgroundColor(RokoColorUtils.getColor(scheme.backgroundColor));
		}
		
		Preview p = scheme.preview;
		if (p != null) {
			
			//Share Prompt text edit
			mPrompt.setText(p.promptText);
			if(p.promptTextFont != null){
				mPrompt.setTextSize(TypedValue.COMPLEX_UNIT_SP,p.promptTextFont.size);
				mPrompt.setTextColor(RokoColorUtils.getColor(p.promptTextFont.color));
			}
			
			//Share Prompt image/text edit
			mMessageViewText.setText(p.staticText);
			if(p.staticTextFont != null) {
				mMessageViewText.setTextSize(TypedValue.COMPLEX_UNIT_SP,p.staticTextFont.size);
				mMessageViewText.setTextColor(RokoColorUtils.getColor(p.staticTextFont.color));
			}
			
			//Share Prompt static image url available
			if(p.useStaticMode && p.staticImageFileGroup != null && p.staticImageFileGroup.files != null
					&& p.staticImageFileGroup.files.size() > 0){
				mMessageViewthumbnail.setVisibility(View.VISIBLE);
				fetcher.loadImage(p.staticImageFileGroup.getFirstUrl(),mMessageViewthumbnail);
			}
			//Share manager preview available
			else if(shareManager.preview != null){
				mMessageViewthumbnail.setVisibility(View.VISIBLE);
				mMessageViewthumbnail.setImageBitmap(RokoTools.createImageThumb(shareManager.preview, 240, 400,context));
			}
			//Scheme preview uri available
			else if(p.previewUri != null){
				mMessageViewthumbnail.setVisibility(View.VISIBLE);
				mMessageViewthumbnail.setImageBitmap(RokoTools.createImageThumb(p.previewUri, 240, 400,context));
			}
		}
		
		//Navigation image/text edit
		Navigation n = scheme.navigation;
		if(n!= null){
			
			//Close Button image/text
			if(n.closeButtonEnabled){
				
				if(n.useTextForCloseButton){
					mClose.setVisibility(View.GONE);
					mCloseTxt.setVisibility(View.VISIBLE);
					
					mCloseTxt.setText(n.closeButtonText);
					mCloseTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, n.closeButtonTextFont.size);
					mCloseTxt.setTextColor(RokoColorUtils.getColor(n.closeButtonTextFont.color));
				}else{
					mClose.setVisibility(View.VISIBLE);
					mCloseTxt.setVisibility(View.GONE);
					// A drawable set on the scheme takes precedence over the image file group.
					if(n.closeButtonDrawable != null){
						mClose.setImageDrawable(n.closeButtonDrawable);
					}else{
						fetcher.loadImage(n.closeButtonImageFileGroup.getFirstUrl(), mClose);
					}
				}
					
			}else{
				mClose.setVisibility(View.GONE);
				mCloseTxt.setVisibility(View.GONE);
			}
			//Done Button image/text 
			if(n.doneButtonEnabled){
				
				mDoneLayout.setVisibility(View.VISIBLE);
				if(n.useTextForDoneButton){
					mCancelImg.setVisibility(View.GONE);
					mCancel.setVisibility(View.VISIBLE);
					
					mCancel.setText(n.doneButtonText);
					mCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, n.doneButtonTextFont.size);
					mCancel.setTextColor(RokoColorUtils.getColor(n.doneButtonTextFont.color));
				}else{
					mCancel.setVisibility(View.GONE);
					mCancelImg.setVisibility(View.VISIBLE);
					fetcher.loadImage(n.doneButtonImageFileGroup.getFirstUrl(), mCancelImg);
				}
					
			}else{
				mDoneLayout.setVisibility(View.GONE);
			}
			
		}
		
		//GridView populate
		List<RokoShareChannel> enabledChanels = scheme.getEnabledChannels();
		// With no enabled channels the freshly inflated grid is left without an adapter.
		if (enabledChanels != null && enabledChanels.size() > 0) {
			adapter = new RokoShareChannelAdapter(context,fetcher);
			adapter.addAll(enabledChanels);
			mChannelGridView.setAdapter(adapter);
			mChannelGridView.setOnItemClickListener(new RokoShareChannelItemClickListener());
			// One column per channel puts every channel in a single row, so four channels give
			// four columns.
			mChannelGridView.setNumColumns(adapter.getCount());
		}
		// The layout is revealed only here, after styling, so the unstyled layout never shows.
		view.setVisibility(View.VISIBLE);//Share Layout Visible
	}

	/**
	 * The flag is kept in a field and written to the Bundle in onSaveInstanceState, so it survives
	 * recreation.
	 */
	public void show(FragmentManager manager, String tag,
			boolean finishActivityOnDismiss) {
		super.show(manager, tag);
		this.finishActivityOnDismiss = finishActivityOnDismiss;
	}

	private class RokoShareChannelItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			RokoShareChannel item = (RokoShareChannel) parent.getItemAtPosition(position);
			// The item comes from the adapter filled in setShareScheme.
			shareManager.send(item.getChannelType());
		}
	}

}
