/*
 * Renders the side menu's SideItem list, picking one of five row layouts per item. getItemViewType
 * maps each item's class to a type constant, and getViewTypeCount reports five types, so the list
 * hands recycled rows back only to rows of the same type. getView then dispatches to the matching
 * builder. Each builder inflates its layout only when no recycled view is given. It then rebinds
 * the title and selection, plus any extra part: the user's picture, a count badge or a collapse
 * icon.
 */
package com.lanretra.application.main.side_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.helper.NumberHelper;
import com.lanretra.application.json.AuthJson;
import com.lanretra.application.main.side_menu.item.CounterSideItem;
import com.lanretra.application.main.side_menu.item.ExploreSideItem;
import com.lanretra.application.main.side_menu.item.HeaderSideItem;
import com.lanretra.application.main.side_menu.item.SideItem;
import com.lanretra.application.main.side_menu.item.UserSideItem;
import com.lanretra.framework.CloudinaryUrl;
import com.lanretra.framework.ViewHelper;
import com.lanretra.framework.LanretraViewTager;
import com.lanretra.framework.picasso.LanretraPicasso;

import java.util.List;

public class SideListAdapter extends ArrayAdapter<SideItem> {
    /**
     * Resource id 0 is passed because getView inflates every row itself and never falls back to
     * ArrayAdapter's own layout.
     */
    public SideListAdapter(Context context, List<SideItem> objects) {
        super(context, 0, objects);
    }

    /**
     * These values must stay between 0 and getViewTypeCount() minus one, since list recycling keys
     * its pools by them.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_DEFAULT = 1;
    private static final int TYPE_EXPLORE = 2;
    private static final int TYPE_USER = 3;
    private static final int TYPE_COUNTER = 4;

    private View getHeaderItemView(View convertView, String title) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.menu_item_header, null);
            TextView titleTextView = LanretraViewTager.findViewByIdInTag(convertView, R.id.side_header_title);
            // The shadow is applied only on fresh inflation. A recycled header already carries it,
            // so only the text is rebound below.
            ViewHelper.updateShadowLayerOffsetByDP(titleTextView, 1, 0, 1, R.color.transparent_black_percent_40);
        }

        TextView titleTextView = LanretraViewTager.findViewByIdInTag(convertView, R.id.side_header_title);
        titleTextView.setText(title);

        return convertView;
    }

    private View getUserItemView(View convertView, String title, boolean selected) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.menu_item_user, null);
        }

        // Each property is set on every call, because a recycled row still shows the previous
        // item's state.
        View contentView = LanretraViewTager.findViewByIdInTag(convertView, R.id.side_content);
        contentView.setSelected(selected);
        TextView titleTextView = LanretraViewTager.findViewByIdInTag(convertView, R.id.side_content_text);
        titleTextView.setText(title);

        ImageView userImageView = LanretraViewTager.findViewByIdInTag(convertView, R.id.thumbnail);
        AuthJson user = LanretraInstanceData.getCurrentUser(getContext());
        // Without a current user no picture is requested.
        if (user != null) {
            ViewGroup.LayoutParams lp = userImageView.getLayoutParams();
            // The URL asks for the image at the view's layout width and height, and the grey
            // drawable shows while it loads.
            String profileImageUrl = CloudinaryUrl.getHighQualityUrl(user.profile_image_138, lp
                    .width, lp.height);
            LanretraPicasso.with(getContext()).load(profileImageUrl, R.drawable
                    .grey_hex_f0_drawable).into(userImageView);
        }

        return convertView;
    }

    private View getDefaultItemView(View convertView, String title, boolean selected) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.menu_item, null);
        }

        View contentView = LanretraViewTager.findViewByIdInTag(convertView, R.id.side_content);
        contentView.setSelected(selected);
        TextView titleTextView = LanretraViewTager.findViewByIdInTag(convertView, R.id.side_content_text);
        titleTextView.setText(title);

        return convertView;
    }

    private View getCounterItemView(View convertView, String title, boolean selected, int count) {
        if (convertView == null) {
            convertView =
                    LayoutInflater.from(getContext()).inflate(R.layout.menu_item_counter, null);
        }

        View contentView = LanretraViewTager.findViewByIdInTag(convertView, R.id.side_content);
        contentView.setSelected(selected);

        TextView titleTextView =
                LanretraViewTager.findViewByIdInTag(convertView, R.id.side_content_text);
        titleTextView.setText(title);

        TextView countView =
                LanretraViewTager.findViewByIdInTag(convertView, R.id.side_count_text);
        // Example: a count of 3 shows the badge with formatted text, while 0 or less hides it.
        // GONE must be set explicitly so a recycled row doesn't keep an old badge.
        if (count > 0) {
            countView.setVisibility(View.VISIBLE);
            countView.setText(NumberHelper.getMaxTwoDigitNumberString(count));
        } else {
            countView.setVisibility(View.GONE);
        }

        return convertView;
    }

    private View getExploreItemView(View convertView, String title, boolean selected, boolean isCollapse) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.menu_item_explore, null);
        }

        TextView collapseTextView = LanretraViewTager.findViewByIdInTag(convertView, R.id.side_content_text);
        collapseTextView.setText(title);

        ImageView collapseView = LanretraViewTager.findViewByIdInTag(convertView, R.id.side_content_collapse);
        // A collapse row shows the collapse icon and leaves the content view's selected state as
        // it was. Other explore rows apply the selected flag and hide the icon.
        if (isCollapse) {
            collapseView.setVisibility(View.VISIBLE);
        } else {
            View contentView = LanretraViewTager.findViewByIdInTag(convertView, R.id.side_content);
            contentView.setSelected(selected);
            collapseView.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // The first matching class wins, and any item matching none of the four checks gets
        // TYPE_DEFAULT.
        SideItem sideItem = getItem(position);
        if (sideItem instanceof HeaderSideItem) {
            return TYPE_HEADER;
        } else if (sideItem instanceof UserSideItem) {
            return TYPE_USER;
        } else if (sideItem instanceof ExploreSideItem) {
            return TYPE_EXPLORE;
        } else if (sideItem instanceof CounterSideItem) {
            return TYPE_COUNTER;
        }

        return TYPE_DEFAULT;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of TYPE_ constants; a smaller value would make getItemViewType
        // return out-of-range types.
        return 5;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SideItem sideItem = getItem(position);
        String title = sideItem.getTitle();
        boolean selected = sideItem.isSelected();

        // Dispatches on the same type the list used for recycling, so a non-null convertView came
        // from the same builder.
        switch (getItemViewType(position)) {
            case TYPE_DEFAULT:
                return getDefaultItemView(convertView, title, selected);
            case TYPE_HEADER:
                return getHeaderItemView(convertView, title);
            case TYPE_USER:
                return getUserItemView(convertView, title, selected);
            case TYPE_COUNTER:
                // These casts hold because getItemViewType returns these types only after the
                // matching instanceof check succeeded.
                return getCounterItemView(convertView, title, selected, ((CounterSideItem) sideItem).getCount());
            case TYPE_EXPLORE:
                return getExploreItemView(convertView, title, selected, ((ExploreSideItem) sideItem).getType().equals(ExploreSideItem.TYPE.COLLAPSE));
        }
        // Not reached, since getItemViewType only returns one of the five handled values.
        return null;
    }
}
