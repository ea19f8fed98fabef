/*
 * Backs a follower list in which each row shows a profile image and a user name, with one extra
 * loading row at the end while mNoMoreContent is false. getCount adds that extra row,
 * getItemViewType marks the position just past the stored users as LOADING, and getView either
 * inflates a fresh loading footer for it or inflates or reuses a follower row and fills it through
 * bindView. Calling setNoMoreContent(true) removes the footer and the second view type, then
 * refreshes the list.
 */
package com.lanretra.application.collection.followers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.application.json.SimpleUserJson;
import com.lanretra.framework.CloudinaryUrl;
import com.lanretra.framework.LanretraViewTager;
import com.lanretra.framework.picasso.LanretraPicasso;

import java.util.ArrayList;

public class CollectionFollowersAdapter extends ArrayAdapter<SimpleUserJson> {
    private boolean mNoMoreContent;

    public CollectionFollowersAdapter(Context context) {
        super(context, 0, new ArrayList<SimpleUserJson>());
    }

    private static final int ITEM = 0;
    private static final int LOADING = 1;

    /**
     * Number of stored users only, without the loading row that getCount may add.
     */
    private int getItemCount() {
        return super.getCount();
    }

    private View newLoadingView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.loading_footer, parent, false);
    }

    private void updateProfileImage(View view, SimpleUserJson user) {
        final ImageView profileImage = (ImageView) LanretraViewTager.findViewByIdInTag(view, R.id.profile_image);
        final int width = profileImage.getLayoutParams().width;
        // The layout width is used as both width and height, so the image is requested as a square
        // at the view's width.
        final String imageUrl = CloudinaryUrl.getMidQualityUrl(user.profile_image_url, width, width);
        LanretraPicasso.with(view.getContext())
                .load(imageUrl, R.drawable.user_profile_image_50x50)
                .placeholder(R.color.grey_hex_f0)
                .into(profileImage);
    }

    private void updateUserName(View view, SimpleUserJson user) {
        final TextView userNameTextView = (TextView) LanretraViewTager.findViewByIdInTag(view, R.id.user_name);
        userNameTextView.setText(user.username);
    }

    public void bindView(View view, int position) {
        SimpleUserJson user = getItem(position);
        if (user == null) {
            return;
        }

        updateProfileImage(view, user);
        updateUserName(view, user);
    }

    @Override
    public int getCount() {
        if (mNoMoreContent) {
            return getItemCount();
        } else {
            return getItemCount() + 1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 5 users and more to come, getCount is 6 and position 5 is the loading row,
        // while positions 0 to 4 are users.
        if (!mNoMoreContent && position == getItemCount()) {
            return LOADING;
        }
        return ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int type = getItemViewType(position);
        switch (type) {
            case LOADING:
                return newLoadingView(getContext(), parent);
        }

        View view = convertView;
        if (view == null) {
            view = newView(getContext(), parent);
        }
        bindView(view, position);
        return view;
    }

    @Override
    public int getViewTypeCount() {
        // Kept in step with getItemViewType: once the footer is gone, only the ITEM type can
        // occur.
        if (mNoMoreContent) {
            return 1;
        } else {
            return 2;
        }
    }

    public View newView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.collection_follower_item, parent, false);
    }

    public void setNoMoreContent(boolean noMoreContent) {
        mNoMoreContent = noMoreContent;
        // This makes the list read getCount again, so the footer appears or disappears at once.
        notifyDataSetChanged();
    }
}
