/*
 * Shows cards from a content-provider cursor as text, image or video rows, where column 0 of each
 * row is a card id. create runs the query. newView inflates the layout for the type that
 * getItemViewType derives from the card, points the card selector and the like and clip buttons at
 * one shared listener, and registers image views for clearAllImages. bindView resolves the card by
 * id. If the view is already tagged with that card, it refreshes only the counts, the buttons and
 * the image, without fade. Otherwise it does a full bind. Image sizes are computed from
 * mCardWidth, which stays 0 until setCardWidth is called.
 */
package com.lanretra.application.common.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.json.CardJson;
import com.lanretra.custom_view.LanretraTextView;
import com.lanretra.framework.CloudinaryUrl;
import com.lanretra.framework.ImageHelper;
import com.lanretra.framework.ScreenHelper;
import com.lanretra.framework.ViewHelper;
import com.lanretra.framework.LanretraViewTager;
import com.lanretra.framework.picasso.LanretraPicasso;

/**
 * Cursor adapter for the card deck; the cursor's first column is a card id, resolved through
 * LanretraProvider.
 */
public class CardListAdapter extends CursorAdapter {
    private static final String TAG = "CardListAdapter";

    private static final int VIEW_TYPE_TEXT = 0;
    private static final int VIEW_TYPE_IMAGE = 1;
    private static final int VIEW_TYPE_VIDEO = 2;
    private static final int NUMBER_OF_VIEW_TYPES = 3;
    /**
     * Upper bound in pixels on the longer side of the image size requested in the URL. It does not
     * affect the on-screen view size.
     */
    public static final int MAX_IMAGE_SIZE = 5000;

    private View.OnClickListener mClickListener = null;

    /**
     * Width that card images are scaled against; set through setCardWidth and read on every image
     * bind.
     */
    private int mCardWidth = 0;
    private AdapterImageViewList mAdapterImageViewList = new AdapterImageViewList();

    /**
     * Private; instances come from create, which supplies the cursor.
     */
    private CardListAdapter(Context context, Cursor c, View.OnClickListener listener) {
        // false turns off auto-requery for this cursor.
        super(context, c, false);
        mClickListener = listener;
    }

    public static CardListAdapter create(Context context, String lanretraUrl, View.OnClickListener listener) {
        Uri uri = LanretraProvider.getCardListUri(lanretraUrl);
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        return new CardListAdapter(context, cursor, listener);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Looks up the card by the id in column 0; a null result is ignored by the overload below.
        CardJson cardJson = LanretraProvider.getCard(cursor.getInt(0));
        bindView(view, cardJson);
    }

    /**
     * Public, so callers can rebind a view to an updated CardJson without going through the
     * cursor.
     */
    public void bindView(View view, CardJson cardJson) {
        if (cardJson == null) {
            return;
        }

        // Is this view already bound to the card?
        if (LanretraViewTager.getCardIdTag(view) == cardJson.id) {
            updateClipAndLikeButtons(cardJson, view);
            updateCardMetaInfo(cardJson, view); // comment, like, view and clip counts
            // On this path the title, content, gif icon and image count are left as bound earlier;
            // only the image is requested again, with no fade, so the rebind does not flash.
            updateOnlyImageViewWithoutFade(view, cardJson);
        } else {
            // Tagging first lets the next bind of this same card take the short path above.
            LanretraViewTager.setCardIdTag(view, cardJson.id);

            updateClipAndLikeButtons(cardJson, view);
            updateCardMetaInfo(cardJson, view); // comment, like, view and clip counts
            updateTitle(view, cardJson);
            updateContent(view, cardJson);
            updateImageGroup(view, cardJson);
        }
    }

    private void updateCardMetaInfo(CardJson cardJson, View view) {
        TextView comment = (TextView) LanretraViewTager.findViewByIdInTag(view, R.id.card_comment_count);
        comment.setText(String.valueOf(cardJson.comments_count));

        TextView like = (TextView) LanretraViewTager.findViewByIdInTag(view, R.id.card_like_count);
        like.setText(cardJson.likes_count);
        like.setSelected(cardJson.liked);

        TextView view_count = (TextView) LanretraViewTager.findViewByIdInTag(view, R.id.card_view_count);
        view_count.setText(cardJson.view_count);

        TextView clipping_count = (TextView) LanretraViewTager.findViewByIdInTag(view, R.id.card_clipping_count);
        clipping_count.setText(cardJson.clippings_count);
        clipping_count.setSelected(cardJson.clipped);
    }

    private void updateClipAndLikeButtons(CardJson cardJson, View view) {
        Button btnLike = (Button) LanretraViewTager.findViewByIdInTag(view, R.id.card_btn_like);
        Button btnClip = (Button) LanretraViewTager.findViewByIdInTag(view, R.id.card_btn_clip);

        if (cardJson.liked) {
            btnLike.setText(btnLike.getResources().getString(R.string.liked));
        } else {
            btnLike.setText(btnLike.getResources().getString(R.string.like));
        }

        if (cardJson.clipped) {
            btnClip.setText(btnLike.getResources().getString(R.string.clipped));
        } else {
            btnClip.setText(btnLike.getResources().getString(R.string.clip));
        }
    }

    private void updateTitle(View view, CardJson cardJson) {
        TextView title = (TextView) LanretraViewTager.findViewByIdInTag(view, R.id.title);

        if (cardJson.hasTitle()) {
            title.setText(cardJson.title);
            title.setVisibility(View.VISIBLE);
        } else {
            // GONE removes the title's space entirely, so the content moves up.
            title.setVisibility(View.GONE);
        }
    }

    private void updateContent(View view, CardJson cardJson) {
        LanretraTextView content = (LanretraTextView) LanretraViewTager.findViewByIdInTag(view, R.id.card_content);

        if (cardJson.hasContent()) {
            content.setVisibility(View.VISIBLE);
            // Image and video cards show up to 3 lines of summary; all other cards show up to 10.
            switch (getCardType(cardJson)) {
                case VIEW_TYPE_IMAGE:
                case VIEW_TYPE_VIDEO:
                    content.setMaxLines(3);
                    break;
                default:
                    content.setMaxLines(10);
                    break;
            }

            content.setText(cardJson.content_summary);
        } else {
            content.setVisibility(View.GONE);
        }
    }

    private void updateImageGroup(View view, CardJson cardJson) {
        switch (cardJson.getType()) {
            case 1002: // image card
                updateImageCard(cardJson, view);
                break;
            case 1003: // video card
                updateVideoCard(cardJson, view);
                break;
            // Any other type code has no image section to fill.
            default:
                break;
        }
    }

    // Reloads only the image, without the fade-in.
    private void updateOnlyImageViewWithoutFade(View view, CardJson cardJson) {
        switch (cardJson.getType()) {
            case 1002: // image card
                displayImageCardImage(cardJson, view, false);
                break;
            case 1003: // video card
                displayVideoCardImage(cardJson, view, false);
                break;
            default:
                break;
        }
    }

    private void updateImageCard(CardJson cardJson, View view) {
        displayImageCardImage(cardJson, view, true);
        // Requires resources to hold at least one entry; the first resource's url decides whether
        // the gif icon shows.
        updateGifIcon(view, isGifImage(cardJson.resources[0].url));
        updateImageCount(cardJson, view);
    }

    private void displayImageCardImage(CardJson cardJson, View view, boolean fade) {
        ImageView imageView = (ImageView) LanretraViewTager.findViewByIdInTag(view, R.id.image);

        if (imageView == null) {
            return;
        }

        // The first resource's width and height are scaled to mCardWidth by ImageHelper.
        Point size = ImageHelper.calculateImageSize(cardJson.resources[0].width, cardJson.resources[0].height, mCardWidth);

        // Trim the height to the screen height.
        int screenHeight = ScreenHelper.getHeight(mContext);
        if (size.y > screenHeight) size.y = screenHeight;

        // The view is sized before the MAX_IMAGE_SIZE cap, so the cap changes only the size asked
        // for in the URL.
        ViewHelper.updateViewSize(imageView, size.x, size.y);

        // setMaxSize changes size in place, and getImageCardUrl then reads the capped values.
        setMaxSize(size, MAX_IMAGE_SIZE);


        // A url cached on the card is reused as is, so it keeps the size from the bind that built
        // it, even if mCardWidth changes later.
        String imagePath = cardJson.feed_image_url;
        if (imagePath == null) {
            imagePath = getImageCardUrl(size, cardJson);
        }

        displayImage(imagePath, imageView, fade);
    }

    private String getImageCardUrl(Point size, CardJson cardJson) {
        String imagePath = cardJson.resources[0].url;

        if (isGifImage(imagePath)) {
            // isGifImage has confirmed the suffix, so lastIndexOf finds it: ".../a.gif" becomes
            // ".../a.jpg".
            imagePath = imagePath.substring(0, imagePath.lastIndexOf(".gif")) + ".jpg";
        }

        imagePath = CloudinaryUrl.getMidQualityUrl(imagePath, size.x, size.y);

        // Keep the url on the card
        cardJson.feed_image_url = imagePath;

        return imagePath;
    }

    /**
     * Scales both sides by the same rate when the longer one exceeds maxSize. For example,
     * 10000x4000 with a max of 5000 gives a rate of 2.0 and a result of 4999x1999; sizes at or
     * below the max are left unchanged.
     */
    private void setMaxSize(Point size, int maxSize) {
        int maxLength = Math.max(size.x, size.y);
        if (maxLength > maxSize) {
            float rate = (float) maxLength / (float) maxSize;

            // Scale down and take 1px off each side as a margin.
            size.x = (int) (size.x / rate) - 1;
            size.y = (int) (size.y / rate) - 1;
        }
    }

    private void updateVideoCard(CardJson cardJson, View view) {
        displayVideoCardImage(cardJson, view, true);
        updateImageCount(cardJson, view);
    }

    private void displayVideoCardImage(CardJson cardJson, View view, boolean fade) {
        ImageView imageView = (ImageView) LanretraViewTager.findViewByIdInTag(view, R.id.image);

        if (imageView == null) {
            return;
        }

        // Video views always use a 480x360 (4:3) box scaled to the card width, whatever the
        // thumbnail's real size.
        Point size = ImageHelper.calculateImageSize(480, 360, mCardWidth);
        // The black background shows wherever the thumbnail does not cover the view.
        imageView.setBackgroundColor(mContext.getResources().getColor(android.R.color.black));
        ViewHelper.updateViewSize(imageView, size.x, size.y);

        // Also requires at least one resource; the first one's thumbnail is loaded.
        String imagePath = cardJson.resources[0].thumbnail_url;
        displayImage(imagePath, imageView, fade);
    }

    /**
     * Maps the card's type code to a view type index. Indices must stay within 0 to
     * NUMBER_OF_VIEW_TYPES-1, or the list's view recycling breaks.
     */
    private int getCardType(CardJson cardJson) {
        switch (cardJson.getType()) {
            case 1002:
                return VIEW_TYPE_IMAGE;
            case 1003:
                return VIEW_TYPE_VIDEO;
        }

        return VIEW_TYPE_TEXT;
    }

    /**
     * The suffix check is case-sensitive, so ".GIF" does not count; a null url throws
     * NullPointerException.
     */
    private boolean isGifImage(String url) {
        boolean isGif = false;
        if (url.endsWith(".gif")) {
            isGif = true;
        }
        return isGif;
    }

    private void updateGifIcon(View view, boolean visible) {
        ImageView gifIcon = (ImageView) LanretraViewTager.findViewByIdInTag(view, R.id.gif_icon);

        if (gifIcon == null) {
            return;
        }

        if (visible) {
            gifIcon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE, so the card keeps its layout size.
            gifIcon.setVisibility(View.INVISIBLE);
        }
    }

    private void updateImageCount(CardJson cardJson, View view) {
        TextView imagesCount = (TextView) LanretraViewTager.findViewByIdInTag(view, R.id.images_count);
        if (imagesCount == null) {
            return;
        }

        // With no resources or only one, the count is hidden; with three resources, for example,
        // it shows "3".
        if (cardJson.resources == null || cardJson.resources.length <= 1) {
            imagesCount.setVisibility(View.INVISIBLE);
        } else {
            imagesCount.setText(String.valueOf(cardJson.resources.length));
            imagesCount.setVisibility(View.VISIBLE);
            ViewHelper.updateShadowLayerOffsetByDP(imagesCount, 1, 0, -1, R.color.grey_hex_33);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = null;

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // The cursor passed in is already at this row, so its position selects the item's view
        // type.
        int position = cursor.getPosition();
        switch (getItemViewType(position)) {
            case VIEW_TYPE_TEXT:
                // Inflating with a null parent means the layout params on the XML root are not
                // applied.
                view = layoutInflater.inflate(R.layout.card_deck_text_card, null);
                break;
            case VIEW_TYPE_IMAGE:
                view = layoutInflater.inflate(R.layout.card_deck_image_card, null);
                // Only image and video layouts have an image view to register; each view is
                // registered once, on inflation.
                registerImageView(view);
                break;
            case VIEW_TYPE_VIDEO:
                view = layoutInflater.inflate(R.layout.card_deck_video_card, null);
                registerImageView(view);
                break;
            default:
                view = layoutInflater.inflate(R.layout.card_deck_card, null);
                break;
        }
        View selector = LanretraViewTager.findViewByIdInTag(view, R.id.card_selector);
        // The selector, like and clip buttons all use the same listener.
        selector.setOnClickListener(mClickListener);

        Button btnLike = (Button) LanretraViewTager.findViewByIdInTag(view, R.id.card_btn_like);
        Button btnClip = (Button) LanretraViewTager.findViewByIdInTag(view, R.id.card_btn_clip);
        btnLike.setOnClickListener(mClickListener);
        btnClip.setOnClickListener(mClickListener);

        return view;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType can return, which is 0, 1 or 2.
        return NUMBER_OF_VIEW_TYPES;
    }

    @Override
    public int getItemViewType(int position) {
        // CursorAdapter.getItem moves the shared cursor to this position before column 0 is read.
        // A card that cannot be resolved is treated as text.
        CardJson cardJson = LanretraProvider.getCard(((Cursor) getItem(position)).getInt(0));
        if (cardJson == null) return VIEW_TYPE_TEXT;
        return getCardType(cardJson);
    }

    private void displayImage(String url, ImageView imageView, boolean isFade) {
        // The url is stored on the view through LanretraViewTager before the load begins.
        LanretraViewTager.setImageUrl(imageView, url);

        if (isFade) {
            // Both branches use the same url and placeholder; only the fade differs.
            LanretraPicasso.with(mContext).load(url, R.drawable.grey_hex_f0_drawable).placeholder(R.drawable.grey_hex_f0_drawable).into(imageView);
        } else {
            LanretraPicasso.with(mContext).load(url, R.drawable.grey_hex_f0_drawable).noFade().placeholder(R.drawable.grey_hex_f0_drawable).into(imageView);
        }
    }

    private void registerImageView(View view) {
        ImageView imageView = (ImageView) LanretraViewTager.findViewByIdInTag(view, R.id.image);
        mAdapterImageViewList.addImageView(imageView);
    }

    @Override
    public long getItemId(int position) {
        Cursor cursor = (Cursor) getItem(position);
        // With no cursor the id is -1; otherwise the int in column 0 is widened to long.
        if (cursor == null) return -1;
        return cursor.getInt(0);
    }

    /**
     * Takes effect on later binds only; a url already cached in a card's feed_image_url is not
     * rebuilt.
     */
    public void setCardWidth(int width) {
        mCardWidth = width;
    }


    public void clearAllImages() {
        mAdapterImageViewList.clearAllImages(mContext);
    }
}
