/*
 * Draws one content row of the history timeline: an editor strip, three rows of member, card and
 * publisher totals with their increases, and a coloured timeline segment. bindView sets every part
 * on each call because row views are recycled. For the row flagged last, it replaces the strip's
 * contents with the interest's own title and image, looked up by the row title.
 * updateEditorContents loads the picture, sets both texts and, given a username, makes the name
 * and picture open that user.
 */
package com.lanretra.application.interest.history;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.application.common.adapters.AbsAdapterItem;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.activity_events.ShowFragmentEvent;
import com.lanretra.application.events.activity_events.ShowUserEvent;
import com.lanretra.application.json.InterestJson;
import com.lanretra.framework.CloudinaryUrl;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.LanretraViewTager;
import com.lanretra.framework.picasso.LanretraPicasso;

public class InterestHistoryContentItem extends AbsAdapterItem<InterestHistoryContent> {

    public InterestHistoryContentItem(Context context) {
        super(context, R.layout.interest_history_item_content);
    }

    @Override
    public void bindView(View convertView, InterestHistoryContent data) {
        // The strip is shown or hidden on every bind so that a recycled view from a moderator row
        // does not keep it visible for a row without one.
        View userLayout = LanretraViewTager.findViewByIdInTag(convertView, R.id.interest_history_user_layout);
        if(data.hasModerator()){
            userLayout.setVisibility(View.VISIBLE);
            // The title here is the editor label the factory built, such as "2nd Interest Editor".
            updateEditorContents(convertView, data.title, data.moderator.profile_image_url, data.moderator.username);
        }else{
            userLayout.setVisibility(View.GONE);
        }

        // The three count rows reuse the same inner layout, so the name, count and increase views
        // are looked up inside each row's container rather than in the whole item.
        View membersLayout = LanretraViewTager.findViewByIdInTag(convertView, R.id.interest_history_members);
        TextView memberName = (TextView)LanretraViewTager.findViewByIdInTag(membersLayout, R.id.interest_history_row_name);
        TextView membersCount = (TextView)LanretraViewTager.findViewByIdInTag(membersLayout, R.id.interest_history_row_count);
        TextView membersIncrease = (TextView)LanretraViewTager.findViewByIdInTag(membersLayout, R.id.interest_history_row_increase);
        memberName.setText("Members");
        membersCount.setText(data.getCommaedMembersCount());
        membersIncrease.setText(data.getCommaedIncreasedMembersCount());

        View cardsLayout = LanretraViewTager.findViewByIdInTag(convertView, R.id.interest_history_cards);
        TextView cardsName = (TextView)LanretraViewTager.findViewByIdInTag(cardsLayout, R.id.interest_history_row_name);
        TextView cardsCount = (TextView)LanretraViewTager.findViewByIdInTag(cardsLayout, R.id.interest_history_row_count);
        TextView cardsIncrease = (TextView)LanretraViewTager.findViewByIdInTag(cardsLayout, R.id.interest_history_row_increase);
        cardsName.setText("Cards");
        cardsCount.setText(data.getCommaedCardsCount());
        cardsIncrease.setText(data.getCommaedIncreasedCardsCount());

        View publishersLayout = LanretraViewTager.findViewByIdInTag(convertView, R.id.interest_history_publishers);
        TextView publishersName = (TextView)LanretraViewTager.findViewByIdInTag(publishersLayout, R.id.interest_history_row_name);
        TextView publishersCount = (TextView)LanretraViewTager.findViewByIdInTag(publishersLayout, R.id.interest_history_row_count);
        TextView publishersIncrease = (TextView)LanretraViewTager.findViewByIdInTag(publishersLayout, R.id.interest_history_row_increase);
        publishersName.setText("Publishers");
        publishersCount.setText(data.getCommaedPublishersCount());
        publishersIncrease.setText(data.getCommaedIncreasedPublishersCount());

        View timeLine = LanretraViewTager.findViewByIdInTag(convertView, R.id.interest_history_item_timeline);

        // Red marks the segment of the first history entry, the one listed right after the
        // "Present" date. All other segments are grey.
        if(data.position.isFirst()){
            timeLine.setBackgroundColor(convertView.getContext().getResources().getColor(R.color.lanretra_red));
        }else{
            timeLine.setBackgroundColor(convertView.getContext().getResources().getColor(R.color.grey_hex_e0));
        }

        // For the last entry, the increase columns are made INVISIBLE, which keeps their space so
        // the columns stay aligned. The strip is forced visible even when the entry has no
        // moderator.
        if(data.position.isLast()){
            setIncreaseCountVisibilities(membersIncrease, cardsIncrease, publishersIncrease, View.INVISIBLE);
            userLayout.setVisibility(View.VISIBLE);
            InterestJson interest = LanretraProvider.getInterest(data.title);
            // The empty username means this call attaches no click listener.
            updateEditorContents(convertView, interest.getTitle(), interest.image_url, "");
        }else{
            setIncreaseCountVisibilities(membersIncrease, cardsIncrease, publishersIncrease, View.VISIBLE);
        }
    }

    private void updateEditorContents(View convertView, String title, String image_url, final String userName){
        ImageView userProfileImage = (ImageView) LanretraViewTager.findViewByIdInTag(convertView, R.id.interest_history_user_profile);
        TextView userEditor = (TextView) LanretraViewTager.findViewByIdInTag(convertView, R.id.interest_history_user_editor);
        TextView userNameView = (TextView) LanretraViewTager.findViewByIdInTag(convertView, R.id.interest_history_user_name);

        // The image view's layout width and height go to CloudinaryUrl so the requested picture
        // matches the slot. match_parent or wrap_content would pass negative constants here
        // instead of pixels.
        ViewGroup.LayoutParams layoutParams = userProfileImage.getLayoutParams();
        String imageUrl = CloudinaryUrl.getHighQualityUrl(image_url, layoutParams.width, layoutParams.height);
        // The grey drawable shows while the image loads. The default profile drawable is handed to
        // load along with the URL.
        LanretraPicasso.with(convertView.getContext())
                .load(imageUrl, R.drawable.user_profile_image_50x50)
                .placeholder(R.drawable.grey_hex_f0_drawable)
                .into(userProfileImage);

        userEditor.setText(title);
        userNameView.setText(userName);
        // The listener is attached only for a non-empty name. It posts a ShowUserEvent of type ADD
        // for that name on the event bus asynchronously.
        if(userName!=null && userName.length()!=0){
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LanretraEventBus.getInstance().postAsync(new ShowUserEvent(userName, ShowFragmentEvent.Type.ADD));
                }
            };
            userNameView.setOnClickListener(listener);
            userProfileImage.setOnClickListener(listener);
        }
    }

    /**
     * Applies one visibility to all three increase views so they always change together.
     */
    private void setIncreaseCountVisibilities(TextView memberIncrease, TextView cardsIncrease, TextView publishersIncrease, int visibility) {
        memberIncrease.setVisibility(visibility);
        cardsIncrease.setVisibility(visibility);
        publishersIncrease.setVisibility(visibility);
    }
}
