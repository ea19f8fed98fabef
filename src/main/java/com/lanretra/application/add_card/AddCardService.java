/*
 * Uploads a card in the background, either as a new card or as an edit of an existing one, with
 * progress and results shown as notifications. Each intent carries the card data as JSON, the id
 * of the card to edit and a draft flag. The service runs one intent at a time on its worker thread
 * through a PostCardHelper. The helper goes into the foreground, uploads local images to
 * Cloudinary one by one from a queue, and writes each result back into the card data. It then
 * sends the create or edit request and blocks on a latch until the response arrives. Success and
 * failure both stop the foreground state and report through the event bus; draft uploads also keep
 * draft storage in step.
 */
package com.lanretra.application.add_card;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.android.volley.VolleyError;
import com.lanretra.android.R;
import com.lanretra.application.add_card.helper.AddCardDataSaver;
import com.lanretra.application.common.LanretraUrl;
import com.lanretra.application.common.network.LanretraErrorResponse;
import com.lanretra.application.data.AddCardData;
import com.lanretra.application.data.Resource;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.events.CardPostingStateEvent;
import com.lanretra.application.events.activity_events.ShowNotificationEvent;
import com.lanretra.application.json.CardJson;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.cloudinary.CloudinaryHelper;
import com.lanretra.framework.cloudinary.CloudinaryJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;
import com.lanretra.framework.network.LanretraVolley;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;

public class AddCardService extends IntentService {

    public static final String ACTION_UPLOAD = "ACTION_ADD_CARD_UPLOAD";
    public static final String EXTRA_JSON = "json";
    public static final String EXTRA_SAVE_DRAFT = "save draft";
    private static final String EXTRA_CARD_ID = "edit";

    /**
     * The progress, success and failure notifications all use this one id, so each replaces the
     * one before it.
     */
    public static final int NOTIFICATION_ID = R.id.notification_add_card;

    /**
     * A draft posts a new card (id 0) and mirrors progress into saved draft storage. An edit uses
     * a positive id and no draft. "Lanretra it" posts new without a draft.
     */
    public static Intent createDraftIntent(Context context, AddCardData addCardData) {
        return createIntent(context, addCardData, 0, true);
    }

    public static Intent createEditIntent(Context context, AddCardData addCardData, int cardId) {
        return createIntent(context, addCardData, cardId, false);
    }

    /**
     * The card data travels as its JSON string, and PostCardHelper parses it back with
     * AddCardData.fromJson.
     */
    private static Intent createIntent(Context context, AddCardData addCardData, int editCardId, boolean saveDraft) {
        Intent intent = new Intent(context, AddCardService.class);
        intent.setAction(ACTION_UPLOAD);
        intent.putExtra(EXTRA_JSON, addCardData.toJson());
        intent.putExtra(EXTRA_CARD_ID, editCardId);
        intent.putExtra(EXTRA_SAVE_DRAFT, saveDraft);
        return intent;
    }

    public static Intent createLanretraItIntent(Context context, AddCardData addCardData) {
        return createIntent(context, addCardData, 0, false);
    }

    public AddCardService() {
        super("ADD_CARD_SERVICE");
    }

    private void handleIntent(Intent intent) {
        if (intent != null ) {
            // Only ACTION_UPLOAD intents start an upload; any other action does nothing.
            if (intent.getAction().equals(ACTION_UPLOAD)) {
                new PostCardHelper(this, intent.getExtras()).startUpload();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        handleIntent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Loads the current server preference before any intent is handled, the same step the
        // application runs at startup.
        LanretraInstanceData.loadCurrentConnectedServerPreference(this);
    }

    /**
     * Runs one upload on the service's worker thread and keeps its state in the fields below for
     * the whole run. The upload steps call each other in a chain, so control comes back to the
     * worker only after the card request has finished or a step has failed.
     */
    private static class PostCardHelper {
        private final boolean mSaveDraft;
        private final AddCardData mAddCardData;
        private final Queue<Resource> mResourceQueue = new LinkedList<>();
        private final Service mService;
        private final int mCardId;

        public PostCardHelper(Service service, Bundle extras) {
            mService = service;
            mAddCardData = AddCardData.fromJson(extras.getString(EXTRA_JSON));
            mSaveDraft = extras.getBoolean(EXTRA_SAVE_DRAFT, false);
            // A missing card id reads as -1, and requestPostCard treats any id that is not
            // positive as a new card.
            mCardId = extras.getInt(EXTRA_CARD_ID, -1);
        }

        private Notification buildNotification(String title, String text, PendingIntent contentIntent) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mService);

            // API level 11 and above get the first small icon plus the large app icon; older
            // versions get only the other small icon.
            if (Build.VERSION.SDK_INT >= 11) {
                builder.setSmallIcon(R.drawable.ad_status_bar_icon);
                builder.setLargeIcon(BitmapFactory.decodeResource(mService.getResources(),
                    R.drawable.lanretra_app_icon));
            } else {
                builder.setSmallIcon(R.drawable.ad_status_bar_ver2);
            }
            builder.setContentIntent(contentIntent);
            builder.setContentTitle(title);
            builder.setContentText(text);
            builder.setTicker(text);
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(title).bigText(text);
            builder.setStyle(bigTextStyle);
            builder.setAutoCancel(true);
            return builder.build();
        }

        /**
         * Decodes only the image bounds and MIME type, because inJustDecodeBounds leaves the
         * pixels undecoded.
         */
        private static BitmapFactory.Options getFileOptions(Context context, Uri uri)
            throws FileNotFoundException {
            BitmapFactory.Options options;

            ContentResolver contentResolver = context.getContentResolver();
            InputStream inputStream = contentResolver.openInputStream(uri);
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            return options;
        }

        /**
         * Maps the decoded MIME type to a file extension. For example, a null type gives "jpg",
         * "image/png" gives "png", "image/webp" gives "webp", and a type outside image/ gives
         * "jpg".
         */
        private static String getImageFormat(BitmapFactory.Options options) {
            String format = null;
            String mimeType = options.outMimeType;

            if (mimeType == null || mimeType.contains("jpg")) format = "jpg";
            else if (mimeType.contains("gif")) format = "gif";
            else if (mimeType.contains("png")) format = "png";
            else if (mimeType.startsWith("image/")) {
                try {
                    format = mimeType.split("/")[1];
                } catch (Exception e) {
                    format = "jpg";
                }
            } else {
                format = "jpg";
            }
            return format;
        }

        private String getString(int i) {
            return mService.getString(i);
        }

        private void makeResourceQueue() {
            ArrayList<Resource> resources = mAddCardData.getResources();

            for (int i = 0; i < resources.size(); i++) {
                Resource resource = resources.get(i);
                // Each resource's position is set to its list index, so replaceResource later
                // writes the uploaded result back into the same slot; the queue keeps list order.
                resource.setPosition(i);
                mResourceQueue.add(resource);
            }
        }

        private void notifyFailedToPost() {
            notifyFailedToPost(null, null);
        }

        private void notifyFailedToPost(String title, String message) {
            // Leaves the foreground, reports that posting stopped and clears the uploading flag
            // before building the failure notification.
            mService.stopForeground(true);
            LanretraEventBus.getInstance().post(new CardPostingStateEvent(false));
            AddCardDataSaver.setUpLoading(mService, false);
            if (title == null) title = getString(R.string.failed_to_add_the_card);
            if (message == null) message = getString(R.string.please_try_adding_your_card_again);

            // The failure notification's tap intent restarts this service with the same data, id
            // and draft flag, so tapping it retries the upload. FLAG_UPDATE_CURRENT refreshes the
            // extras and FLAG_ONE_SHOT lets the intent fire only once.
            Intent intent = createIntent(mService, mAddCardData, mCardId, mSaveDraft);
            PendingIntent contentIntent = PendingIntent.getService(mService, NOTIFICATION_ID,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
            Notification notification = buildNotification(title, message, contentIntent);
            LanretraEventBus.getInstance().postAsync(new ShowNotificationEvent(NOTIFICATION_ID,
                notification));
        }

        private void requestPostCard() {
            // Both response callbacks count the latch down, so await returns after either a
            // success or an error.
            final CountDownLatch latch = new CountDownLatch(1);
            APIResponseHandler<CardJson> handler = new APIResponseHandler<CardJson>() {
                private Intent getCardIntent(CardJson cardJson) {
                    LanretraUrl lanretraUrl = new LanretraUrl(LanretraUrl.Type.CARD, cardJson.id);
                    Intent intent = lanretraUrl.getIntent();

                    return intent;
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);

                    // The server's error title and message are used when present, with app strings
                    // as fallbacks.
                    LanretraErrorResponse errorResponse = LanretraErrorResponse.parse(error.networkResponse);
                    String title = errorResponse.getTitle();
                    if (title == null) {
                        title = PostCardHelper.this.getString(R.string.add_a_card);
                    }
                    String message = errorResponse.getMessage();
                    if (message == null) {
                        message = PostCardHelper.this.getString(R.string.please_try_adding_your_card_again);
                    }
                    notifyFailedToPost(title, message);
                    latch.countDown();
                }

                @Override
                public void onResponse(CardJson response) {
                    super.onResponse(response);
                    // Only draft uploads clear the stored draft and its uploading flag; edit and
                    // "Lanretra it" uploads never touch draft storage.
                    if (mSaveDraft) {
                        AddCardDataSaver.clear(mService);
                        AddCardDataSaver.setUpLoading(mService, false);
                    }

                    String title = PostCardHelper.this.getString(R.string.add_a_card);
                    String text = PostCardHelper.this.getString(R.string.successfully_added_your_card);

                    Intent intent = getCardIntent(response);
                    PendingIntent contentIntent = PendingIntent.getActivity(mService,
                        NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent
                            .FLAG_ONE_SHOT);
                    Notification notification = buildNotification(title, text, contentIntent);
                    // startForeground swaps the progress notification for the success one, and
                    // stopForeground(true) then removes it along with the foreground state. The
                    // ShowNotificationEvent posts it again through the application's dispatcher,
                    // so it stays after the service stops.
                    mService.startForeground(NOTIFICATION_ID, notification);
                    mService.stopForeground(true);
                    LanretraEventBus.getInstance().postAsync(new CardPostingStateEvent(false));
                    LanretraEventBus.getInstance().postAsync(new ShowNotificationEvent(NOTIFICATION_ID,
                        notification));
                    latch.countDown();
                }
            };

            DefaultAPIRequest request;
            // A positive card id sends an edit request for that card; zero or -1 sends a new-card
            // request.
            if (mCardId > 0)
                request = EditCardRequest.newRequest(mService, mCardId, mAddCardData.toPostCardJson(), handler);
            else
                request = PostCardRequest.newRequest(mService, mAddCardData.toPostCardJson(), handler);
            LanretraVolley.getQueue().add(request);
            // The worker thread waits for the response so the service stays alive until it arrives.
            try {
                latch.await();
            } catch (InterruptedException e) {
                // The interrupt flag is set again, so code further up the worker thread can still
                // see it.
                Thread.currentThread().interrupt();
            }
        }

        private void uploadImage(Resource resource) {
            Uri uri = resource.getSourceUri();
            String scheme = uri.getScheme();
            int resourcePosition = resource.getPosition();

            // Any scheme containing "http", such as http or https, is treated as already online
            // and skipped without uploading.
            if (scheme.contains("http")) {
                uploadNextResourceOrPostCard();
            } else {
                uploadLocalImage(resourcePosition, resource);
            }
        }

        private void uploadLocalImage(int resourcePosition, Resource resource) {
            Uri uri = resource.getSourceUri();

            try {
                // Images already uploaded on an earlier try are not uploaded again, because each
                // draft save below keeps their Cloudinary id, size and format.
                if (!resource.hasUploaded()) {
                    CloudinaryJson cloudinaryJson = CloudinaryHelper.uploadImage(mService, uri);
                    resource.setCloudinaryId(cloudinaryJson.public_id);
                    resource.setSize(cloudinaryJson.width, cloudinaryJson.height);
                    resource.setFormat(cloudinaryJson.format);
                }
                mAddCardData.replaceResource(resourcePosition, resource);
                // For drafts the data is saved after each image, so a retry from the failure
                // notification keeps the images that already finished.
                if (mSaveDraft) {
                    AddCardDataSaver.save(mService, mAddCardData);
                }
                uploadNextResourceOrPostCard();

            } catch (IOException e) {
                // IOException, JSONException and OutOfMemoryError all end the run with the default
                // failure title and message. The chain stops here, so the card request is not
                // sent.
                notifyFailedToPost();
            } catch (JSONException e) {
                notifyFailedToPost();
            } catch (OutOfMemoryError e) {
                notifyFailedToPost();
            }
        }

        /**
         * Takes resources one at a time from the queue; when the queue is empty the card request
         * is sent.
         */
        private void uploadNextResourceOrPostCard() {
            if (mResourceQueue.isEmpty()) {
                requestPostCard();
            } else {
                uploadResource(mResourceQueue.poll());
            }
        }

        private void uploadResource(Resource resource) {
            switch(resource.getType()) {
                case IMAGE:
                    uploadImage(resource);
                    break;
                // Videos are not uploaded here; the chain moves on to the next resource.
                case VIDEO:
                    uploadNextResourceOrPostCard();
                    break;
            }
        }

        private void uploadResources() {
            makeResourceQueue();
            uploadNextResourceOrPostCard();
        }

        public void startUpload() {
            // For drafts the uploading flag is set and the data saved before any network work, so
            // draft storage shows an upload in progress.
            if (mSaveDraft) {
                AddCardDataSaver.setUpLoading(mService, true);
                AddCardDataSaver.save(mService, mAddCardData);
            }
            LanretraEventBus.getInstance().postAsync(new CardPostingStateEvent(true));
            // The progress notification gets an empty intent, so tapping it opens nothing
            // specific.
            PendingIntent contentIntent = PendingIntent.getActivity(mService,
                NOTIFICATION_ID, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent
                    .FLAG_ONE_SHOT);
            Notification notification = buildNotification(getString(R.string.add_a_card), getString(R.string.adding), contentIntent);
            mService.startForeground(NOTIFICATION_ID, notification);

            // Cards without resources skip the upload queue and send the card request at once.
            if (mAddCardData.hasResource()) {
                uploadResources();
            } else {
                requestPostCard();
            }
        }
    }
}
