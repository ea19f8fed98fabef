/*
 * Renders each user as one row: a profile image scaled to the image view's width, and the
 * username. Rows reuse recycled views when one is offered.
 */
package com.lanretra.application.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.application.json.MessageUserJson;
import com.lanretra.framework.CloudinaryUrl;
import com.lanretra.framework.LanretraViewTager;
import com.lanretra.framework.picasso.LanretraPicasso;

import java.util.List;

/**
 * Rows of users, each with the profile image and the username.
 */
public class MessageUserSearchAdapter extends ArrayAdapter<MessageUserJson> {

    public MessageUserSearchAdapter(Context context, List<MessageUserJson> users) {
        // Resource 0 is passed because getView inflates its own layout, so the adapter's default
        // row view is never used.
        super(context, 0, users);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A null convertView means there is no recycled row, so one is inflated without attaching
        // it to the parent.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.collection_follower_item, parent, false);
        }
        MessageUserJson user = getItem(position);

        ImageView profileImage = (ImageView) LanretraViewTager.findViewByIdInTag(view, R.id.profile_image);
        // The layout width, in pixels, is used for both dimensions. A square image of the same
        // size as the view is requested, for example 100 by 100 for a 100 px view.
        int size = profileImage.getLayoutParams().width;
        String url = CloudinaryUrl.getMidQualityUrl(user.profile_image_url, size, size);
        // The grey colour shows until the image arrives.
        LanretraPicasso.with(getContext()).load(url, R.drawable.user_profile_image_50x50).placeholder(R.color.grey_hex_f0).into(profileImage);

        TextView userName = (TextView) LanretraViewTager.findViewByIdInTag(view, R.id.user_name);
        userName.setText(user.username);
        return view;
    }
}
