/*
 * Binds a message cursor to a chat list with three row kinds: the current user's messages, other
 * users' messages and date dividers. A row's kind comes from its type column. For message rows,
 * the sender id is loaded through LanretraProvider and compared with the current user id read at
 * construction. newView inflates the layout for the kind and bindView fills it, and both work out
 * the kind again from the cursor's current row. Sender names and avatars come from a lookup keyed
 * by user id, which setUsers replaces before refreshing the list.
 */
package com.lanretra.application.message;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.Patterns;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.application.cursor.MessageCursor;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.activity_events.ShowFragmentEvent;
import com.lanretra.application.events.activity_events.ShowUserEvent;
import com.lanretra.application.helper.LanretraLinkify;
import com.lanretra.application.json.MessageJson;
import com.lanretra.application.json.MessageUserJson;
import com.lanretra.framework.CloudinaryUrl;
import com.lanretra.framework.DipPixelHelper;
import com.lanretra.framework.FormatHelper;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.LanretraViewTager;
import com.lanretra.framework.picasso.LanretraPicasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MessageAdapter extends CursorAdapter {

    /**
     * Shared by every row; formats send times in 12-hour form with no leading zero on the hour,
     * e.g. 3:07 PM in an English locale.
     */
    private static final DateFormat MESSAGE_SEND_DATE_FORMAT = new SimpleDateFormat("h:mm a");

    /**
     * These values must stay within 0..2, because getViewTypeCount reports 3 and the list uses
     * them as recycling bucket indexes.
     */
    private static final int ITEM_VIEW_TYPE_MY_MESSAGE = 0;
    private static final int ITEM_VIEW_TYPE_OTHERS_MESSAGE = 1;
    private static final int ITEM_VIEW_TYPE_DATE_DIVIDER = 2;

    private LayoutInflater mInflater;

    /**
     * Keyed by user id and rebuilt whole by initUsers, so no entry from an earlier user list
     * survives setUsers.
     */
    private SparseArray<MessageUserJson> mUsers;
    private int myUserId;

    private final OnLongClickListener mMessageLongClickListener;

    /**
     * Column indexes are looked up once, from the constructor's cursor, and reused for every row.
     */
    private int mIdIndex;

    private int mMessagePreviewIdIndex;
    private int mTypeIndex;
    private int mDataIndex;

    /**
     * The cursor must not be null, since its column indexes are read here; passing false turns off
     * automatic requery.
     */
    public MessageAdapter(Context context, Cursor cursor, List<MessageUserJson> users, OnLongClickListener messageLongClickListener) {
        super(context, cursor, false);
        mInflater = LayoutInflater.from(context);

        mIdIndex = cursor.getColumnIndex("_id");
        mMessagePreviewIdIndex = cursor.getColumnIndex("preview_id");

        mTypeIndex = cursor.getColumnIndex("type");
        mDataIndex = cursor.getColumnIndex("data");

        myUserId = LanretraInstanceData.getCurrentUserID(context);

        mMessageLongClickListener = messageLongClickListener;

        initUsers(users);
    }

    /**
     * FAKE_MESSAGE rows are laid out like real messages, and every other type becomes a date
     * divider. Each call on a message row loads the message again to get its sender id.
     */
    private int getItemViewType(Cursor cursor) {
        MessageCursor.Type type = MessageCursor.Type.fromInt(cursor.getInt(mTypeIndex));
        switch (type) {
            case FAKE_MESSAGE:
            case MESSAGE:
                MessageJson message = getMessageJsonFromCursor(cursor);
                return message.user_id == myUserId ? ITEM_VIEW_TYPE_MY_MESSAGE : ITEM_VIEW_TYPE_OTHERS_MESSAGE;
            default:
                return ITEM_VIEW_TYPE_DATE_DIVIDER;
        }
    }

    /**
     * The row only holds ids; the message body is fetched from LanretraProvider by preview id and
     * id.
     */
    private MessageJson getMessageJsonFromCursor(Cursor cursor) {
        int id = cursor.getInt(mIdIndex);
        int messagePreviewId = cursor.getInt(mMessagePreviewIdIndex);
        return LanretraProvider.getMessage(messagePreviewId, id);
    }

    /**
     * A null list leaves the lookup empty; a duplicate id keeps the last user given for it.
     */
    private void initUsers(List<MessageUserJson> users) {
        mUsers = new SparseArray<MessageUserJson>();
        if (users != null) {
            for (MessageUserJson user : users) {
                mUsers.put(user.id, user);
            }
        }
    }

    /**
     * On the first row, moveToPrevious fails but still leaves the cursor before the first row, so
     * one moveToNext restores the position either way.
     */
    private boolean isPreviousMine(Cursor cursor) {
        boolean result;
        if (cursor.moveToPrevious() && getItemViewType(cursor) == ITEM_VIEW_TYPE_MY_MESSAGE)
            result = true;
        else result = false;

        // The cursor must end up back on its row, because the bind code that called this goes on
        // reading the same row.
        cursor.moveToNext();
        return result;
    }

    /**
     * The avatar and the name share one listener, which reads the username tag set in
     * updateOthersMessageView; when that tag is null, no event is posted.
     */
    private View newOthersMessageView(ViewGroup parent) {
        View view = mInflater.inflate(R.layout.message_others, parent, false);

        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = (String) v.getTag(R.id.username);
                if (username != null) {
                    LanretraEventBus.getInstance().postAsync(new ShowUserEvent(username, ShowFragmentEvent.Type.ADD));
                }
            }
        };

        ImageView profileImage = (ImageView) LanretraViewTager.findViewByIdInTag(view, R.id.profile_image);
        profileImage.setOnClickListener(click);

        TextView userName = (TextView) LanretraViewTager.findViewByIdInTag(view, R.id.user_name);
        userName.setOnClickListener(click);

        return view;
    }

    /**
     * Only the last row gets the extra bottom padding, converted from dp to pixels; the other
     * three sides keep their current values.
     */
    private void setBottomPaddingIfLast(View view, Cursor cursor, int paddingInDp) {
        if (cursor.isLast()) {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(),
                    DipPixelHelper.getPixel(view.getContext(), paddingInDp));
        }
    }

    /**
     * The divider text is taken as is from the data column; no date formatting is done here.
     */
    private void updateDateDividerView(Cursor cursor, View view) {
        String dataString = cursor.getString(mDataIndex);

        TextView date = (TextView) LanretraViewTager.findViewByIdInTag(view, R.id.date);
        date.setText(dataString);
    }


    /**
     * User links are added first, then email addresses under a mailto: scheme and web URLs under a
     * webview: scheme, all underlined in the text's default color.
     */
    private void updateMessageViewLink(TextView messageView) {
        LanretraLinkify.addUserLinks(messageView);
        LanretraLinkify.TextStyle style = new LanretraLinkify.TextStyle();
        style.color = messageView.getTextColors().getDefaultColor();
        style.underline = true;
        LanretraLinkify.addLinks(messageView, Patterns.EMAIL_ADDRESS, "mailto:", style);
        LanretraLinkify.addLinks(messageView, Patterns.WEB_URL, "webview:", style);
    }

    /**
     * The content is also stored as the text view's R.id.message tag, next to the shared
     * long-click listener.
     */
    private void updateMyMessageView(Cursor cursor, View view) {
        MessageJson message = getMessageJsonFromCursor(cursor);

        updateMyViewTopPadding(cursor, view);

        TextView messageView = (TextView) LanretraViewTager.findViewByIdInTag(view, R.id.message);
        messageView.setText(message.content);
        updateMessageViewLink(messageView);
        messageView.setOnLongClickListener(mMessageLongClickListener);
        messageView.setTag(R.id.message, message.content);
        TextView timeView = (TextView) LanretraViewTager.findViewByIdInTag(view, R.id.time);
        Date date = FormatHelper.getDate(message.created_at);
        timeView.setText(MESSAGE_SEND_DATE_FORMAT.format(date));

    }

    /**
     * The top padding is 9dp when the row above is also the current user's message and 10dp
     * otherwise, so runs of own messages sit slightly closer.
     */
    private void updateMyViewTopPadding(Cursor cursor, View view) {
        int padding;
        if (isPreviousMine(cursor))
            padding = DipPixelHelper.getPixel(view.getContext(), 9.0F);
        else padding = DipPixelHelper.getPixel(view.getContext(), 10.0F);
        view.setPadding(view.getPaddingLeft(), padding, view.getPaddingRight(), view.getPaddingBottom());
    }

    private void updateOthersMessageView(Cursor cursor, View view) {
        MessageJson message = getMessageJsonFromCursor(cursor);

        // The sender may be absent from mUsers. The avatar, name and username tags are then reset,
        // so a recycled view does not keep another row's values.
        MessageUserJson user = mUsers.get(message.user_id);
        if (user != null) {
            ImageView profileImage = (ImageView) LanretraViewTager.findViewByIdInTag(view, R.id.profile_image);
            profileImage.setTag(R.id.username, user.username);
            // The avatar URL asks for a square the size of the layout width in pixels; a width of
            // 50 requests a 50x50 image.
            ViewGroup.LayoutParams layoutParams = profileImage.getLayoutParams();
            int size = layoutParams.width;

            String url = CloudinaryUrl.getMidQualityUrl(user.profile_image_url, size, size);
            // A grey color shows while the image loads.
            LanretraPicasso.with(view.getContext()).load(url, R.drawable.user_profile_image_50x50).placeholder(R.color.grey_hex_f0).into(profileImage);

            TextView userName = (TextView) LanretraViewTager.findViewByIdInTag(view, R.id.user_name);
            userName.setTag(R.id.username, user.username);
            userName.setText(user.username);
        } else {
            ImageView profileImage = (ImageView) LanretraViewTager.findViewByIdInTag(view, R.id.profile_image);
            profileImage.setTag(R.id.username, null);
            // Cancelling any pending load stops an image requested for another row from landing
            // later in this recycled view.
            LanretraPicasso.with(view.getContext()).cancel(profileImage);
            profileImage.setImageResource(R.drawable.user_profile_image_50x50);
            TextView userName = (TextView) LanretraViewTager.findViewByIdInTag(view, R.id.user_name);
            userName.setTag(R.id.username, null);
            userName.setText("");
        }

        // The send time is parsed from created_at and shown inside the message view together with
        // the text.
        Date date = FormatHelper.getDate(message.created_at);

        OtherMessageView messageView = (OtherMessageView) LanretraViewTager.findViewByIdInTag(view, R.id.message_);
        messageView.setMessage(message.content);
        messageView.setTime(MESSAGE_SEND_DATE_FORMAT.format(date));
        messageView.setOnLongClickListener(mMessageLongClickListener);
        messageView.setTag(R.id.message, message.content);
    }

    /**
     * Dispatches on the row kind, then applies last-row bottom padding to every kind, dividers
     * included.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        switch (getItemViewType(cursor)) {
            case ITEM_VIEW_TYPE_MY_MESSAGE:
                updateMyMessageView(cursor, view);
                break;
            case ITEM_VIEW_TYPE_OTHERS_MESSAGE:
                updateOthersMessageView(cursor, view);
                break;
            case ITEM_VIEW_TYPE_DATE_DIVIDER:
                updateDateDividerView(cursor, view);
                break;
        }
        setBottomPaddingIfLast(view, cursor, 10);
    }

    /**
     * getItem moves the shared cursor to the position, so the kind is read from that row.
     */
    @Override
    public int getItemViewType(int position) {
        Cursor cursor = (Cursor)getItem(position);
        return getItemViewType(cursor);
    }

    /**
     * Must equal the number of ITEM_VIEW_TYPE values, or recycled views could be handed to the
     * wrong bind path.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * Picks the layout by kind; only the others' layout gets click listeners, attached once at
     * creation.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        switch (getItemViewType(cursor)) {
            case ITEM_VIEW_TYPE_MY_MESSAGE:
                View view = mInflater.inflate(R.layout.message_my, parent, false);
                return view;
            case ITEM_VIEW_TYPE_OTHERS_MESSAGE:
                return newOthersMessageView(parent);
            case ITEM_VIEW_TYPE_DATE_DIVIDER:
                return mInflater.inflate(R.layout.message_date_divider, parent, false);
            default:
                return mInflater.inflate(R.layout.message_date_divider, parent, false);
        }
    }

    /**
     * Passing null clears the lookup, so other users' rows then show the default avatar and an
     * empty name.
     */
    public void setUsers(List<MessageUserJson> users) {
        initUsers(users);
        notifyDataSetChanged();
    }
}
