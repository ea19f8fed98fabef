/*
 * Turns NotificationJson items into list rows. Each row shows the sender's profile image, a read
 * or unread background, a title and content with colored user tags, and a time-ago label. Read
 * state is kept by notification id and set from outside through setAllRead and setRead, which the
 * fragment calls before the list redraws. Rows whose item id is 0 stay in place but are hidden.
 * Tag links route Lanretra URLs to screens through the event bus.
 */
package com.lanretra.application.notification;

import android.content.Context;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.application.common.LanretraUrl;
import com.lanretra.application.events.activity_events.ShowBestCollectionsEvent;
import com.lanretra.application.events.activity_events.ShowCardEvent;
import com.lanretra.application.events.activity_events.ShowCollectionEvent;
import com.lanretra.application.events.activity_events.ShowExploreEvent;
import com.lanretra.application.events.activity_events.ShowFragmentEvent;
import com.lanretra.application.events.activity_events.ShowInterestEvent;
import com.lanretra.application.events.activity_events.ShowMessageEvent;
import com.lanretra.application.events.activity_events.ShowUserEvent;
import com.lanretra.application.json.NotificationJson;
import com.lanretra.framework.CloudinaryUrl;
import com.lanretra.framework.FormatHelper;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.LanretraViewTager;
import com.lanretra.framework.picasso.LanretraPicasso;

import java.util.ArrayList;

public class NotificationAdapter extends ArrayAdapter<NotificationJson> {
    /**
     * Maps a notification id to its read flag. SparseBooleanArray returns false for any id it does
     * not hold.
     */
    private final SparseBooleanArray mReadNotificationList = new SparseBooleanArray();
    private int mLanretraGreen;

    private NotificationAdapter(Context context) {
        super(context, 0, new ArrayList<NotificationJson>());
        mLanretraGreen = context.getResources().getColor(R.color.lanretra_green);
    }

    public static NotificationAdapter create(Context context) {
        NotificationAdapter adapter = new NotificationAdapter(context);
        // Seeds the list with one blank NotificationJson before any data arrives.
        adapter.add(new NotificationJson());
        return adapter;
    }

    /**
     * Each tag becomes a LanretraUrl built from its type and id, and only USER tags are styled. A
     * user tag with no id is only colored green. A user tag with an id gets a clickable green span
     * carrying the app URI, and other tag types are left as plain text.
     */
    private SpannableString getSpannedString(String content, NotificationJson.Tag[] tags) {
        SpannableString spannableString = new SpannableString(content);

        for(NotificationJson.Tag tag : tags) {
            LanretraUrl url = new LanretraUrl(LanretraUrl.Type.getLanretraType(tag.type), tag.id);
            LanretraUrl.Type type = url.getSourceType();
            if (type == LanretraUrl.Type.USER) {
                if(TextUtils.isEmpty(url.getSourceId())) {
                    setSpan(spannableString, tag, new ForegroundColorSpan(mLanretraGreen));
                } else {
                    setSpan(spannableString, tag, new ColorUrlSpan(url.getAppUri().toString(), mLanretraGreen));
                }
            }
        }

        return spannableString;
    }

    @Override
    public long getItemId(int position) {
        NotificationJson item = getItem(position);
        return item.id;
    }

    /**
     * Returns false for an id that was never set.
     */
    public boolean getRead(int notificationID) {
        return mReadNotificationList.get(notificationID);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.notification_item, parent, false);
        }

        NotificationJson item = getItem(position);
        // INVISIBLE keeps the row's space, unlike GONE.
        if (item.id == 0) {
            view.setVisibility(View.INVISIBLE);
            return view;
        }

        // A recycled row may have been hidden for an earlier item, so it is made visible again
        // here.
        view.setVisibility(View.VISIBLE);

        ImageView profileImage = (ImageView)LanretraViewTager.findViewByIdInTag(view, R.id.notification_profile_image);
        // A new listener is attached on every bind, so a recycled row opens the current item's
        // sender.
        profileImage.setOnClickListener(new OnUserClickListener(item.sender_username));
        requestImage(profileImage, item);

        View panel = LanretraViewTager.findViewByIdInTag(view, R.id.panel);
        setBackgroundColor(panel, item);

        TextView titleView = (TextView) LanretraViewTager.findViewByIdInTag(view, R.id.notification_title);
        setTitleView(titleView, item);

        TextView contentView = (TextView) LanretraViewTager.findViewByIdInTag(view, R.id.notification_content);
        setContentView(contentView, item);

        TextView timeAgoView = (TextView) LanretraViewTager.findViewByIdInTag(view, R.id.notification_time_ago);
        timeAgoView.setText(FormatHelper.getTimeAgoString(getContext(), item.created_at));

        return view;
    }

    private void requestImage(ImageView profileImage, NotificationJson item) {
        // The layout width is used for both dimensions, so a square image of that size is
        // requested. A grey placeholder drawable shows while it loads.
        int imageSize = profileImage.getLayoutParams().width;
        String imageUrl = CloudinaryUrl.getMidQualityUrl(item.sender_profile_image_url, imageSize, imageSize);
        LanretraPicasso.with(getContext()).load(imageUrl, R.drawable.grey_hex_f0_drawable).into(profileImage);
    }

    private void setBackgroundColor(View parent, NotificationJson item) {
        if (getRead(item.id)) {
            parent.setBackgroundResource(R.drawable.noti_read_back);
        } else {
            parent.setBackgroundResource(R.drawable.noti_unread_back);
        }
    }

    private void setContentView(TextView contentView, NotificationJson item) {
        contentView.setText(getSpannedString(item.content, item.content_tags));
    }

    /**
     * The span covers location up to location + length, end excluded. For example, location 4 and
     * length 5 cover characters 4 to 8. EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge
     * outside the span.
     */
    private static void setSpan(Spannable spannableString, NotificationJson.Tag tag, Object span) {
        spannableString.setSpan(span, tag.location, tag.location + tag.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void setTitleView(TextView titleView, NotificationJson item) {
        titleView.setText(getSpannedString(item.title, item.title_tags));
    }

    /**
     * Clears every flag, then marks each item currently in the adapter as read.
     * SparseBooleanArray.append behaves like put when ids do not arrive in increasing order.
     */
    public void setAllRead() {
        mReadNotificationList.clear();
        for(int i = 0; i < getCount(); i++) {
            NotificationJson notification = getItem(i);
            mReadNotificationList.append(notification.id, true);
        }
    }

    public void setRead(int notificationID, boolean isRead) {
        mReadNotificationList.put(notificationID, isRead);
    }

    /**
     * A URLSpan that sends Lanretra links to in-app screens through the event bus. It draws in a
     * fixed color with no underline.
     */
    private static class ColorUrlSpan extends URLSpan {
        int mColor;

        public ColorUrlSpan(String url, int color) {
            super(url);
            mColor = color;
        }

        /**
         * Returns true when the link's type was handled by posting an event. It returns false so
         * onClick can fall back to URLSpan.
         */
        private boolean handleLanretraUrl(String url) {
            boolean processed = true;
            LanretraUrl lanretraUrl = LanretraUrl.parse(Uri.parse(url));

            LanretraUrl.Type sourceType = lanretraUrl.getSourceType();
            switch (sourceType) {
                case USER:
                    LanretraEventBus.getInstance().post(new ShowUserEvent(lanretraUrl.getSourceId(), ShowFragmentEvent.Type.ADD));
                    break;

                case INTEREST:
                    // Interest links also pass the URL's sort query parameter along.
                    LanretraEventBus.getInstance().post(new ShowInterestEvent(lanretraUrl.getSourceIdNum(), lanretraUrl.getQueryParameter("sort")));
                    break;

                case COLLECTION :
                    LanretraEventBus.getInstance().post(new ShowCollectionEvent(lanretraUrl.getSourceIdNum(), ShowFragmentEvent.Type.ADD));
                    break;

                case CARD:
                    LanretraEventBus.getInstance().post(new ShowCardEvent(lanretraUrl.getSourceIdNum(), ShowFragmentEvent.Type.ADD));
                    break;

                case POPULAR:
                    LanretraEventBus.getInstance().post(new ShowExploreEvent(lanretraUrl.getSourceIdNum(), "", ShowFragmentEvent.Type.ADD));
                    break;

                case BEST_COLLECTIONS:
                    LanretraEventBus.getInstance().post(new ShowBestCollectionsEvent());
                    break;

                case MESSAGE:
                    LanretraEventBus.getInstance().post(new ShowMessageEvent(lanretraUrl.getSourceIdNum()));
                    break;

                // A Lanretra link of any other type falls through to URLSpan's default handling.
                default:
                    processed = false;
                    break;
            }

            return processed;
        }

        @Override
        public void onClick(View view) {
            // URLSpan.onClick opens the URL with an ACTION_VIEW intent.
            String url = getURL();
            if (handleLanretraUrl(url)) {
                return;
            }

            super.onClick(view);
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
            // The super call sets URLSpan's link color and underline. Both are overridden
            // afterward.
            super.updateDrawState(textPaint);
            textPaint.setColor(mColor);
            textPaint.setUnderlineText(false);
        }
    }


    private static class OnUserClickListener implements View.OnClickListener {

        private final String mUsername;

        public OnUserClickListener(String username) {
            mUsername = username;
        }

        @Override
        public void onClick(View view) {
            LanretraEventBus.getInstance().postAsync(new ShowUserEvent(mUsername, ShowFragmentEvent.Type.ADD));
        }
    }
}
