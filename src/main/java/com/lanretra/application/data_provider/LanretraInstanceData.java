/*
 * Keeps a process-wide static cache of the signed-in user's auth data, per-user block flags,
 * conversation previews and notifications, shared by every caller through static methods. The user
 * comes from LanretraPreference the first time any user getter runs while the cached value is
 * null. Notification reads that arrive before a matching notification is known are parked in a
 * pending list. Each later setNotification call tries those pending reads again. clearInstanceData
 * resets the user, blocks, previews and notification state together. The connected server, current
 * message id and update flag are separate.
 */
package com.lanretra.application.data_provider;

import android.content.Context;
import android.util.SparseArray;

import com.lanretra.application.json.AuthJson;
import com.lanretra.application.json.MessagePreviewJson;
import com.lanretra.application.json.MessageUserJson;
import com.lanretra.application.json.NotificationJson;
import com.lanretra.application.json.UserBlockJson;
import com.lanretra.application.user.BlockTarget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Process-wide static cache of the signed-in user, blocks, message previews and notifications;
 * nothing here is persisted except through LanretraPreference.
 */
public class LanretraInstanceData {
    /**
     * Stays -1 until loadCurrentConnectedServerPreference copies the stored value in.
     */
    private static int mCurrentConnectedServer = -1;
    /**
     * Null means either not loaded yet or cleared; the user getters reload it lazily from
     * preferences.
     */
    private static AuthJson sCurrentUser = null;
    private static final ArrayList<NotificationJson> sNotifications = new ArrayList<NotificationJson>();
    private static final ArrayList<NotificationJson> sReadNotifications = new ArrayList<NotificationJson>();
    /**
     * Read requests whose notification was not in sNotifications when they arrived, kept so
     * setNotification can match them later.
     */
    private static final List<PendingReadNotification> sPendingReadNotifications = new ArrayList<PendingReadNotification>();
    /**
     * A separate counter from the user's unread_notifications_count; only
     * setUnreadNotificationNumber and decreaseUnreadNotificationNumber change it, and
     * clearNotifications resets it to 0.
     */
    private static int sUnreadNotificationCount = 0;

    /**
     * Keyed by the blocked writer's id, with one record holding the feed, message and comment
     * flags.
     */
    private static final SparseArray<UserBlockJson> sBlockedUsers = new SparseArray<UserBlockJson>();
    private static final ArrayList<MessagePreviewJson> sMessages = new ArrayList<MessagePreviewJson>();
    private static int mCurrentMessageId = -1;

    private static boolean mAppUpdateChecked = false;

    /**
     * Reads preferences only while the cache is null, so after setAuth(null) or clearInstanceData
     * the next getter reloads the stored auth.
     */
    private static void loadAuthJson(Context context) {
        if (sCurrentUser == null) {
            sCurrentUser = LanretraPreference.getAuthJson(context);
        }
    }

    public static void setAuth(AuthJson value) {
        sCurrentUser = value;
    }

    /**
     * User
     */
    public static AuthJson getCurrentUser(Context context) {
        loadAuthJson(context);
        return sCurrentUser;
    }

    public static String getCurrentUsername(Context context){
        loadAuthJson(context);
        // With no user, string getters return "" and numeric ones return 0 instead of throwing.
        if(sCurrentUser==null)return "";
        return sCurrentUser.username;
    }

    public static String getCurrentUserEmail(Context context){
        loadAuthJson(context);
        if(sCurrentUser==null)return "";
        return sCurrentUser.email;
    }

    public static String getCurrentUserAuthToken(Context context){
        loadAuthJson(context);
        if(sCurrentUser==null)return "";
        return sCurrentUser.token;
    }

    public static int getCurrentUserID(Context context){
        loadAuthJson(context);
        if(sCurrentUser==null)return 0;
        return sCurrentUser.id;
    }

    public static int getCurrentInvitationCount(Context context){
        loadAuthJson(context);
        if(sCurrentUser==null)return 0;
        return sCurrentUser.mobile_posting_invitation_tickets_count;
    }

    public static boolean isAdmin(Context context) {
        loadAuthJson(context);
        return sCurrentUser != null && sCurrentUser.admin;
    }

    public static void setGooglePlusUserName(String value) {
        // The social setters only change the in-memory object and do not call loadAuthJson first,
        // so a value set before any getter has loaded the user is dropped.
        if (sCurrentUser != null) {
            sCurrentUser.google_plus_username = value;
        }
    }

    public static void setGooglePlusToken(String value) {
        if (sCurrentUser != null) {
            sCurrentUser.google_plus_token = value;
        }
    }

    public static void setFacebookToken(String value) {
        if (sCurrentUser != null) {
            sCurrentUser.facebook_token = value;
        }
    }

    public static void setFacebookUserName(String value) {
        if (sCurrentUser != null) {
            sCurrentUser.facebook_username = value;
        }
    }

    public static void setTwitterUserName(String value) {
        if (sCurrentUser != null) {
            sCurrentUser.twitter_username = value;
        }
    }

    public static void setTwitterToken(String value) {
        if (sCurrentUser != null) {
            sCurrentUser.twitter_token = value;
        }
    }

    public static void setEnableFacebookOpengraphActions(boolean use_facebook_og_actions) {
        if (sCurrentUser != null) {
            sCurrentUser.use_facebook_og_actions = use_facebook_og_actions;
        }
    }

    /***
     * User block
     */

    public static void setBlockedUser(UserBlockJson[] blocks){
        // Replaces the whole map; if two blocks share a writer_id, the later one in the array
        // wins.
        sBlockedUsers.clear();
        for (UserBlockJson block : blocks) {
            sBlockedUsers.put(block.writer_id, block);
        }
    }

    /**
     * Only the flag for the given target changes; a new record keeps its other flags at their
     * defaults. Example: setUserBlock(message, true, 7) on an empty map stores a record for 7 with
     * only message set to true.
     */
    public static void setUserBlock(BlockTarget blockTarget, boolean blocked, int uid){
        UserBlockJson userBlockJson = sBlockedUsers.get(uid);
        if (userBlockJson == null){
            userBlockJson = new UserBlockJson();
            userBlockJson.writer_id = uid;
        }

        switch (blockTarget){
            case feed: userBlockJson.feed = blocked;
                break;
            case message: userBlockJson.message = blocked;
                break;
            case comment: userBlockJson.comment = blocked;
                break;
        }

        sBlockedUsers.put(uid, userBlockJson);
    }

    public static boolean isUserBlocked(BlockTarget blockTarget, int uid){
        UserBlockJson userBlockJson = sBlockedUsers.get(uid);
        // Users with no record count as not blocked for every target.
        if (userBlockJson == null) return false;
        switch (blockTarget){
            case feed: return userBlockJson.feed;
            case message: return userBlockJson.message;
            case comment: return userBlockJson.comment;
            default: return false;
        }
    }

    /***
     * message
     */

    public static void addMessagePreview(MessagePreviewJson message){
        // Duplicates are detected through MessagePreviewJson.equals, so a preview equal to one
        // already cached is ignored.
        if(!sMessages.contains(message)){
            sMessages.add(message);
        }
    }

    public static void sortMessagePreview(){
        // Uses MessagePreviewJson's natural ordering; the add and update methods do not sort, so
        // call this after them when order matters.
        Collections.sort(sMessages);
    }

    public static void updateMessagePreview(MessagePreviewJson message){
        // Removing first lets the new object replace the cached one that equals it, which would
        // otherwise block the add. The entry then sits at the end of the list until the next sort.
        removeMessagePreview(message);
        addMessagePreview(message);
    }

    public static void removeMessagePreview(MessagePreviewJson message){
        sMessages.remove(message);
    }

    public static void setMessagePreview(MessagePreviewJson[] previews) {
        sMessages.clear();
        Collections.addAll(sMessages, previews);
    }

    /**
     * Returns the live list, so a caller's changes alter the cache directly.
     */
    public static ArrayList<MessagePreviewJson> getMessagePreviews(){
        return sMessages;
    }

    /**
     * Returns the first conversation in list order with any other participant matching, which can
     * be a group conversation.
     */
    public static MessagePreviewJson getMessagePreviewByUserId(int userId) {
        for(MessagePreviewJson json : sMessages){
            for(MessageUserJson message : json.getCurrentOtherUsers()){
                if(message.id == userId) return json;
            }
        }
        return null;
    }

    public static MessagePreviewJson getMessagePreview(int conversation_id){
        for(MessagePreviewJson json : sMessages){
            if(json.id == conversation_id) return json;
        }

        return null;
    }

    public static void clearInstanceData() {
        sCurrentUser = null;
        sBlockedUsers.clear();
        sMessages.clear();
        clearNotifications();
    }

    public static void setCurrentMessageId(int currentMessageId) {
        LanretraInstanceData.mCurrentMessageId = currentMessageId;
    }

    public static int getCurrentMessageId() {
        return mCurrentMessageId;
    }

    public static int getUserIdWithMessageId(int message_id){
        MessagePreviewJson message = getMessagePreview(message_id);

        try {
            // A missing preview leaves message null; the caught NullPointerException then falls
            // through to -1.
            List<MessageUserJson> other_users = message.getCurrentOtherUsers();
            // Only a conversation with exactly one other participant yields an id; group
            // conversations give -1.
            if(other_users.size()==1){
                return other_users.get(0).id;
            }
        } catch (NullPointerException npe){
        }

        return -1;
    }

    public static int getMessageUnreadCount(){
        int count = 0;
        for (MessagePreviewJson conversation: sMessages){
           count += conversation.unread_count;
        }
        return count;
    }

    public static int loadCurrentConnectedServerPreference(Context context) {
        mCurrentConnectedServer = LanretraPreference.getConnectedServer(context);
        return mCurrentConnectedServer;
    }

    public static int getConnectedServer() {
        return mCurrentConnectedServer;
    }

    /********************
     * notifications
     ********************/
    public static void setNotification(NotificationJson[] notifications) {
        // A null or empty array leaves the previous notifications in place rather than clearing
        // them.
        if (notifications != null && notifications.length > 0) {
            sNotifications.clear();
            Collections.addAll(sNotifications, notifications);
            // Runs after the new list is in place so pending reads can match notifications that
            // just arrived.
            processPendingReadNotifications();
        }
    }

    private static void clearNotifications() {
        sNotifications.clear();
        sReadNotifications.clear();
        sPendingReadNotifications.clear();
        sUnreadNotificationCount = 0;
    }

    /**
     * Stops at the first pending entry that matches, so each call resolves at most one. Returning
     * right after the removal keeps the loop from going on over the changed list.
     */
    private static void processPendingReadNotifications() {
        for (PendingReadNotification notification : sPendingReadNotifications) {
            if (addReadNotification(notification.type, notification.value)) {
                sPendingReadNotifications.remove(notification);
                return;
            }
        }
    }

    /**
     * Returns true when a matching notification was marked read now; false means the request was
     * queued for a later setNotification.
     */
    public static boolean addReadOrPendingReadNotification(String type, String value) {
        boolean result = addReadNotification(type, value);
        if (!result) {
            sPendingReadNotifications.add(new PendingReadNotification(type, value));
        }

        return result;
    }

    private static boolean addReadNotification(String type, String value) {
        // Collection and card values are parsed as integers and matched against getSourceId, so a
        // non-numeric value throws NumberFormatException. Every other type, user included, is
        // matched on sender_username.
        if (type.equals(NotificationSourceType.COLLECTION) || type.equals(NotificationSourceType.CARD)) {
            return addReadNotificationBy(type, Integer.valueOf(value));
        } else if (type.equals(NotificationSourceType.USER)) {
            return addReadNotificationBy(type, value);
        } else {
            return addReadNotificationBy(type, value);
        }
    }

    /**
     * Marks only the first notification whose source type and sender username both match.
     */
    private static boolean addReadNotificationBy(String type, String sender_username) {
        boolean result = false;
        for (NotificationJson notification : sNotifications) {
            if (notification.source_type.equals(type) &&
                notification.sender_username.equals(sender_username)) {
                addReadNotification(notification);
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Marks only the first notification whose source type and source id both match.
     */
    private static boolean addReadNotificationBy(String type, int source_id) {
        boolean result = false;
        for (NotificationJson notification : sNotifications) {
            if (notification.source_type.equals(type) &&
                notification.getSourceId() == source_id) {
                addReadNotification(notification);
                result = true;
                break;
            }
        }

        return result;
    }

    public static void addReadNotification(NotificationJson readNotification) {
        // Uses NotificationJson.equals to keep each read notification in the list once.
        if (!sReadNotifications.contains(readNotification)) {
            sReadNotifications.add(readNotification);
        }
    }

    public static NotificationJson getNotification(int index) {
        // Throws IndexOutOfBoundsException when the index is outside the current list.
        return sNotifications.get(index);
    }

    public static NotificationJson[] getNotifications() {
        // Returns a new array, so resizing it does not touch the cache, but its elements are the
        // cached objects.
        return sNotifications.toArray(new NotificationJson[sNotifications.size()]);
    }

    public static NotificationJson[] getReadNotifications() {
        return sReadNotifications.toArray(new NotificationJson[sReadNotifications.size()]);
    }


    public static void setUnreadNotificationNumber(int unreadCount) {
        sUnreadNotificationCount = unreadCount;
    }

    /**
     * Reads only the already-cached user and does not load from preferences, so it gives 0 before
     * any user getter has run.
     */
    public static int getInitialUnreadNotificationNumber() {
        if (sCurrentUser == null) {
            return 0;
        } else {
            return sCurrentUser.unread_notifications_count;
        }
    }

    public static int getUnreadNotifcationNumber() {
        return sUnreadNotificationCount;
    }

    public static void decreaseUnreadNotificationNumber() {
        // Clamped at zero: a count of 0 becomes -1 and is then reset to 0.
        sUnreadNotificationCount -= 1;
        if (sUnreadNotificationCount < 0) sUnreadNotificationCount = 0;
    }

    public static boolean isAppUpdateChecked() {
        return mAppUpdateChecked;
    }

    public static void setFlagCheckAppUpdate() {
        mAppUpdateChecked = true;
    }

    /**
     * Helper classes
     */
    public static class NotificationSourceType {
        /**
         * Values compared against NotificationJson.source_type when matching read requests.
         */
        public static final String COLLECTION = "collection";
        public static final String CARD = "card";
        public static final String USER = "user";
        public static final String MESSAGE = "message";
    }

    /**
     * The value holds either a numeric id as a string (collection or card) or a sender username
     * (other types).
     */
    public static class PendingReadNotification {
        public final String type;
        public final String value;
        public PendingReadNotification(String t, String v) {
            type = t;
            value = v;
        }
    }
}
