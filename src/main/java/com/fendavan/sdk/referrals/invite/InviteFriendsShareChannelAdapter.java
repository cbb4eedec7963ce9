/*
 * Feeds the share dialog's channel grid. It holds the enabled channels in order, and for each cell
 * it shows the channel's local drawable or loads the first URL of its image group through the
 * image loader passed in. Cells are reused through a ViewHolder stored in the view tag.
 */
package com.fendavan.sdk.referrals.invite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.fendavan.sdk.R;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.base.RokoReferralsChannel;
import com.fendavan.sdk.http.ImageDownloadManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class InviteFriendsShareChannelAdapter extends BaseAdapter {
    /**
     * Only grows: addAll appends without clearing or removing duplicates.
     */
    private List<RokoReferralsChannel> mList = new ArrayList<>();
    /**
     * Built from the application context when the adapter is created.
     */
    private LayoutInflater inflater = (LayoutInflater) RokoMobi.getInstance().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    private ImageDownloadManager fetcher;

    public InviteFriendsShareChannelAdapter(ImageDownloadManager fetcher) {
        this.fetcher = fetcher;
    }

    /**
     * No change notification is sent; in the share dialog this is called before the adapter is set
     * on the grid.
     */
    public void addAll(Collection<RokoReferralsChannel> channels) {
        mList.addAll(channels);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if(convertView == null){
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.channel_item_referrals, parent, false);
            holder.image = (ImageView) convertView.findViewById(R.id.referrals_item_id);

            // Storing the holder in the tag spares a findViewById lookup each time a cell is
            // recycled.
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        RokoReferralsChannel info = mList.get(position);
        // A local drawable takes priority. Otherwise the recycled cell is cleared and the first
        // file URL is loaded when the group has files and the URL is non-null.
        if( info.imageDrawable != null){
            holder.image.setImageDrawable(info.imageDrawable);
        }else{
            holder.image.setImageDrawable(null);
            if(info.imageFileGroup != null
                    && info.imageFileGroup.files != null
                    && info.imageFileGroup.files.size() > 0){
                String url = info.imageFileGroup.getFirstUrl();
                if( url != null){
                    fetcher.loadImage(url, holder.image);
                }
            }
        }
        return convertView;
    }


    class ViewHolder {
        ImageView image;
    }

}
