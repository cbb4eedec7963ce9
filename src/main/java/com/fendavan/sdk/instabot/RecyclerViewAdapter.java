/*
 * Shows the activity's Balloon list, which it shares by reference, as chat rows. The view type is
 * the Balloon.Type ordinal and selects the bot or user layout. onBindViewHolder fills in the text,
 * font, icon and MessageStyle colours. A bot balloon first shows a typing animation for a fixed
 * time, and the holder's bound field tells whether the row still shows that balloon when the delay
 * ends. The list is only read here; the activity adds to it and sends the notify calls.
 */
package com.fendavan.sdk.instabot;

import android.graphics.LightingColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendavan.sdk.R;
import com.fendavan.sdk.tools.RokoColorUtils;

import java.util.List;

public class RecyclerViewAdapter extends RecyclerView.Adapter {

    /**
     * The same length as the activity's delay before showing buttons, so the text and the buttons
     * appear together.
     */
    private static final int TYPING_ANIMATION_DURATION = 1000;
    private List<Balloon> list;
    private InstabotResponse.Data.MessageStyle scheme;
    private String applicationName;

    public RecyclerViewAdapter(List<Balloon> list, InstabotResponse.Data data) {
        this.list = list;
        scheme = data.messageStyle;
        applicationName = data.applicationName;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Balloon item = list.get(position);
        final BalloonViewHolder view = (BalloonViewHolder) holder;
        // Records which balloon this row now shows so the delayed runnable can detect that the row
        // was recycled.
        view.bound = item;
        view.messageView.setText(item.message);
        // A null font leaves whatever typeface the row already has.
        if(item.font != null) view.messageView.setTypeface(item.font);
        if (item.type == Balloon.Type.BOT) {
            // The typing animation plays only until the first delay has passed for a balloon. A
            // rebind before then restarts it, and a row rebound to another balloon meanwhile is
            // left to that balloon's own delay.
            if(!item.animated) {
                view.messageView.setVisibility(View.GONE);
                view.typingView.setVisibility(View.VISIBLE);
                AnimationDrawable typingAnimation = (AnimationDrawable) view.typingView.getDrawable();
                typingAnimation.start();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        item.animated = true;
                        if (view.bound != item) return;
                        view.typingView.setVisibility(View.GONE);
                        view.messageView.setVisibility(View.VISIBLE);
                    }
                }, TYPING_ANIMATION_DURATION);
            } else {
                view.typingView.setVisibility(View.GONE);
                view.messageView.setVisibility(View.VISIBLE);
            }

            if(scheme.useChatIcon) {
                // item.icon may still be null before the activity's background load. The image
                // then stays empty until notifyDataSetChanged rebinds the row.
                view.imageIcon.setImageDrawable(item.icon);
                view.imageIcon.setVisibility(View.VISIBLE);
                view.textIcon.setVisibility(View.GONE);
            } else {
                // The text icon is the first character of the app name; a name of "Shop" shows
                // "S".
                view.textIcon.setText(applicationName.substring(0, 1));
                view.imageIcon.setVisibility(View.GONE);
                view.textIcon.setVisibility(View.VISIBLE);
            }
            Drawable background = view.messageView.getBackground();
            // With a multiplier of 0, the balloon background becomes solid dialogueColor while its
            // shape, set by alpha, is kept.
            LightingColorFilter filter = new LightingColorFilter(0, RokoColorUtils.getColor(scheme.dialogueColor));
            background.setColorFilter(filter);
            view.messageView.setBackground(background);
            view.messageView.setTextColor(RokoColorUtils.getColor(scheme.dialogueTextColor));
        } else {
            Drawable background = view.messageView.getBackground();
            LightingColorFilter filter = new LightingColorFilter(0, RokoColorUtils.getColor(scheme.userDialogueColor));
            background.setColorFilter(filter);
            view.messageView.setBackground(background);
            view.messageView.setTextColor(RokoColorUtils.getColor(scheme.userDialogueTextColor));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 0 or 1. onCreateViewHolder inflates the bot layout for 0 and the user layout for
        // 1, so these must match the ordinals of Balloon.Type.BOT and USER.
        return list.get(position).type.ordinal();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Any other view type keeps this empty View, in which the holder's lookups find no views.
        View view = new View(viewGroup.getContext());
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.instabot_bot_chat_balloon, viewGroup, false);
                break;
            case 1:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.instabot_user_chat_balloon, viewGroup, false);
                break;
        }
        return new BalloonViewHolder(view);
    }

    /**
     * Caches the row's child views. bound is the balloon bound last, read by the delayed typing
     * runnable.
     */
    private class BalloonViewHolder extends RecyclerView.ViewHolder {
        ImageView imageIcon;
        TextView textIcon;
        TextView messageView;
        ImageView typingView;
        Balloon bound;

        BalloonViewHolder(View view) {
            super(view);
            imageIcon = (ImageView) view.findViewById(R.id.imageIcon);
            textIcon = (TextView) view.findViewById(R.id.textIcon);
            messageView = (TextView) view.findViewById(R.id.balloon);
            typingView = (ImageView) view.findViewById(R.id.typingView);
        }
    }
}
