/*
 * A CursorAdapter that shows interests from the content provider as a three-column grid, with
 * square thumbnails sized to a third of the width ScreenHelper reports. create() queries the
 * interest list for a provider filter, and the private constructor works out the paddings and cell
 * size. For each row, bindView looks up the full InterestJson by the id in cursor column 0 and
 * hands it to updateView. updateView finds the row's position so it can pick the padding, wires
 * the shared click listener, sets the title and thumbnail, and, when following is allowed, mirrors
 * each interest's joined flag into mJoinedIds.
 */
package com.lanretra.application.common.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.json.InterestJson;
import com.lanretra.framework.CloudinaryUrl;
import com.lanretra.framework.ScreenHelper;
import com.lanretra.framework.LanretraViewTager;
import com.lanretra.framework.picasso.LanretraPicasso;

public class InterestsGridAdapter extends CursorAdapter {

	private View.OnClickListener mListener = null;

	private int mGridWidth;

	private boolean mAllowFollowing = false;

    /**
     * Holds only ids marked joined, because setJoined deletes on false; so size() counts joined
     * interests and a missing key reads as false.
     */
    private final SparseBooleanArray mJoinedIds = new SparseBooleanArray();

    private int mDefaultTopPadding=0;
    private int mHeaderTopPadding=0;
    private int mBottomPadding=0;

    public static InterestsGridAdapter create(Context context, String providerFilter, int top, boolean allowFollowing, View.OnClickListener listener) {

        Uri uri = LanretraProvider.getInterestListUri(providerFilter);
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

        return new InterestsGridAdapter(context, cursor, top, allowFollowing, listener);
    }

	private InterestsGridAdapter(Context context, Cursor c, int top, boolean allowFollowing, View.OnClickListener listener) {
		super(context, c, false);
        mListener = listener;
		mAllowFollowing = allowFollowing;
        mDefaultTopPadding = context.getResources().getDimensionPixelSize(R.dimen.grid_paddingTop);
        mBottomPadding = context.getResources().getDimensionPixelSize(R.dimen.grid_paddingBottom);
        // The first row's top padding adds the caller's offset (top) to the default grid padding,
        // so the first row starts below whatever sits over the grid.
        mHeaderTopPadding = top + mDefaultTopPadding;

        mGridWidth = (int) (ScreenHelper.getWidth(mContext) / 3);
	}

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Uses cursor column 0 as the row id, which is the same column bindView passes to getInterest;
     * hasStableIds depends on that id staying fixed for a row.
     */
    @Override
    public long getItemId(int position) {
        Cursor cursor = (Cursor)getItem(position);
        if (cursor == null) {
            return -1;
        }

        return cursor.getInt(0);
    }

	public int getJoinedCount() { return mJoinedIds.size(); }
	public boolean isJoined(int id) {
        return mJoinedIds.get(id);
    }

    /**
     * Chooses padding by row: the first three positions get the header top padding, the last row
     * gets bottom padding, and the rest get only the default top padding. With 7 items, last is 1,
     * so position 6 gets bottom padding. With 6 items, last becomes 3, so positions 3 to 5 do. The
     * first check wins, so a grid of three or fewer items never gets bottom padding, and position
     * -1 (not found) gets header padding.
     */
    private void updatePaddding(View v, int position) {
        int count = getCount();
        int last = count % 3;
        if (last==0) {
            last = 3;
        }
        if (position<3) {
            v.setPadding(v.getPaddingLeft(), mHeaderTopPadding, v.getPaddingRight(), 0);
        } else if (position>=(count-last)) {
            v.setPadding(v.getPaddingLeft(), mDefaultTopPadding, v.getPaddingRight(), mBottomPadding);
        } else {
            v.setPadding(v.getPaddingLeft(), mDefaultTopPadding, v.getPaddingRight(), 0);
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        InterestJson interest = LanretraProvider.getInterest(cursor.getInt(0));
        updateView(interest, view);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.interest_grid_item, null);

        View thumbnail = v.findViewById(R.id.thumbnail);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mGridWidth, mGridWidth);
        thumbnail.setLayoutParams(params);

        return v;
    }

    /**
     * append is used for new ids; delete on false keeps getJoinedCount equal to the number of
     * joined interests.
     */
    public void setJoined(int interestId, boolean joined) {
        if (joined) {
            mJoinedIds.append(interestId, joined);
        } else {
            mJoinedIds.delete(interestId);
        }
    }

    public void updateView(InterestJson i, View v) {
        if (i==null || v==null) {
            return;
        }

        // A linear scan over all rows maps the interest id back to its adapter position, which is
        // then used only for padding; the scan costs one cursor move per row checked.
        int position = -1;
        for (int j=0; j<getCount(); j++) {
            if (getItemId(j)==i.id) {
                position = j;
                break;
            }
        }

        updatePaddding(v, position);
        v.setOnClickListener(mListener);
        LanretraViewTager.setInterestIdTag(v, i.id);

        // The selector child gets the same listener as the cell, so taps on either reach one
        // handler, and the handler tells them apart by view id.
        v.findViewById(R.id.interest_item_selector).setOnClickListener(mListener);

        TextView title = (TextView)LanretraViewTager.findViewByIdInTag(v, R.id.title);
        ImageView image = (ImageView)LanretraViewTager.findViewByIdInTag(v, R.id.thumbnail);

        if (title!=null) {
            title.setText(i.getTitle());
        }

        View joinMask = LanretraViewTager.findViewByIdInTag(v, R.id.interest_round_mask);

        View joinIcon = LanretraViewTager.findViewByIdInTag(v, R.id.interest_joined_mark);

        // When following is off, the joined icon is hidden and mJoinedIds is not updated, so
        // getJoinedCount stays at 0 for this adapter.
        if(mAllowFollowing){
            if(v instanceof Checkable) {
                ((Checkable) v).setChecked(i.joined);
            } else {
                v.setSelected(i.joined);
            }
            joinMask.setSelected(i.joined);
            joinIcon.setSelected(i.joined);
            // Stores the mask on the icon under R.id.collection_round_mask, so the click handler
            // that gets the icon can reach the mask too and change its state.
            joinIcon.setTag(R.id.collection_round_mask, joinMask);
            joinIcon.setOnClickListener(mListener);
            setJoined(i.id, i.joined);
        } else {
            joinIcon.setVisibility(View.GONE);
        }

        // The image is requested at the cell size, mGridWidth by mGridWidth, with a grey
        // placeholder shown until it loads.
        String url = CloudinaryUrl.getMidQualityUrl(i.image_url, mGridWidth, mGridWidth);

        LanretraPicasso.with(mContext).load(url, R.drawable.grey_hex_f0_drawable).into(image);
    }
}
