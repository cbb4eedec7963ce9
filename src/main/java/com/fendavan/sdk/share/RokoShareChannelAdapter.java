/*
 * Adapter that shows one icon per share channel. Each row is inflated once, then recycled through
 * a ViewHolder kept in the view's tag. A channel's own drawable is used first; otherwise the first
 * URL of its image file group is loaded into the row by the ImageDownloadManager passed in.
 */
package com.fendavan.sdk.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.fendavan.sdk.R;
import com.fendavan.sdk.base.RokoShareChannel;
import com.fendavan.sdk.http.ImageDownloadManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class RokoShareChannelAdapter extends BaseAdapter {
    private List<RokoShareChannel> mList;
    private ImageDownloadManager fetcher;

    private LayoutInflater inflater;

    public RokoShareChannelAdapter(Context context, ImageDownloadManager fetcher) {
        mList = new ArrayList<RokoShareChannel>();
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.fetcher = fetcher;
    }

    /**
     * Appends in the collection's iteration order; positions index into this list.
     */
    public void addAll(Collection<RokoShareChannel> items) {
        mList.addAll(items);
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
        // Ids are list positions, not channel identities.
        return position;
    }

    class ViewHolder {
        ImageView image;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.channel_item, parent, false);
            holder.image = (ImageView) convertView.findViewById(R.id.share_item_id);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        RokoShareChannel channel = mList.get(position);
        if (channel.imageDrawable != null) {
            holder.image.setImageDrawable(channel.imageDrawable );
        } else if (channel.imageFileGroup != null
                && channel.imageFileGroup.files != null
                && channel.imageFileGroup.files.size() > 0) {

            String url = channel.imageFileGroup.getFirstUrl();

            // No request is made when the group yields no URL.
            if (url != null) {
                fetcher.loadImage(url, holder.image);
            }
        }

        return convertView;
    }
}
