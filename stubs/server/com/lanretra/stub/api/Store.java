// A stand-in for the app's API server: the data it keeps in memory, and the catalogue it loads.
package com.lanretra.stub.api;

import com.google.gson.Gson;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Everything the server knows. The interest catalogue, keywords, report reasons, notification
 * settings and texts and the app version come from api-data.json (a test resource); the rest is
 * made by requests. One id counter serves every record, so a larger id is always a newer record.
 */
public class Store {
    public static final String DATA_FILE = "/api-data.json";
    /** The Cloudinary cloud that catalogue images are stored under. */
    public static final String CATALOGUE_CLOUD = "catalogue";

    public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    public final Map<Integer, Card> cards = new LinkedHashMap<Integer, Card>();
    public final Map<Integer, Comment> comments = new LinkedHashMap<Integer, Comment>();
    public final Map<Integer, Collection> collections = new LinkedHashMap<Integer, Collection>();
    public final Map<Integer, Interest> interests = new LinkedHashMap<Integer, Interest>();
    public final List<Notification> notifications = new ArrayList<Notification>();
    public final List<Report> reports = new ArrayList<Report>();
    public final Map<String, Image> images = new HashMap<String, Image>();
    public final Map<Integer, Conversation> conversations = new LinkedHashMap<Integer, Conversation>();
    public Data data;
    /** While true every API call is answered 503, as during maintenance. */
    public boolean maintenance;
    /** Twitter accounts signed in on Twitter's sign-in page, by the verifier it hands back (uid, name). */
    public final Map<String, Auth> twitterSignIns = new HashMap<String, Auth>();
    /**
     * Ids stay unique over the whole run, as one real server's do: the app's in-memory tables
     * (LanretraTable) outlive a test's store.
     */
    private static int sNextId = 1;

    public static class User {
        public int id;
        public String username, email, password, token, timeZone, firstLanguage, imageId, mobileKey;
        /** The guided sign-up step this user finished ("done" at the end), or null. */
        public String signUpStep;
        public long createdAt;
        public boolean facebookOpenGraph;
        /** Staff, whom the app offers the server switch and who may delete any comment. */
        public boolean admin;
        /** Linked social accounts by provider (facebook, twitter, google_oauth2). */
        public final Map<String, Auth> auths = new LinkedHashMap<String, Auth>();
        public final Map<String, Boolean> preferences = new HashMap<String, Boolean>();
        /** Blocks this user set, by the blocked writer's id. */
        public final Map<Integer, Block> blocks = new LinkedHashMap<Integer, Block>();
        /** Card ids on this user's cover page, oldest first. */
        public final List<Integer> coverPage = new ArrayList<Integer>();
        /** When this user last read a feed, by "party:id" or "collection:id". */
        public final Map<String, Long> readAt = new HashMap<String, Long>();
        /** How often this user opened each interest, by interest id. */
        public final Map<Integer, Integer> visits = new HashMap<Integer, Integer>();
        /** The newest notification id this user has seen in the list. */
        public int notificationsSeenUpTo;
    }

    public static class Auth {
        public int id;
        public String provider, uid, token, name;
    }

    public static class Block {
        public int writer_id;
        public boolean message, comment, feed;
    }

    public static class Card {
        public int id, userId, views;
        public long createdAt;
        public String title, content, languageCode, sourceTitle, sourceUrl, sourceDescription, sourceHost;
        /** A kind of card newer than its resources tell (null: text, image or video post by its resources). */
        public String category;
        public boolean sourceVisible;
        public List<Resource> resources = new ArrayList<Resource>();
        public List<Integer> parties = new ArrayList<Integer>();
        public final Set<Integer> likes = new LinkedHashSet<Integer>();
    }

    public static class Resource {
        public int id, width, height;
        public String imageId, url, format, videoUrl, videoThumbnail, videoProvider;
    }

    public static class Comment {
        public int id, cardId, userId;
        public long createdAt;
        public String content;
        public final Set<Integer> likes = new LinkedHashSet<Integer>();
    }

    public static class Collection {
        public int id, userId;
        public long createdAt;
        public String title, description;
        public boolean isPublic = true;
        /** Clip time by card id, in clip order. */
        public final Map<Integer, Long> clips = new LinkedHashMap<Integer, Long>();
        /** Follow sequence (an id from the store's counter) by follower id. */
        public final Map<Integer, Integer> followers = new LinkedHashMap<Integer, Integer>();
        public final Set<Integer> likes = new LinkedHashSet<Integer>();
    }

    /** One entry of the catalogue; its fans are made by joins. */
    public static class Interest {
        public int id;
        public String name, color;
        public Map<String, String> titles, descriptions;
        public int[] keywords;
        public final Map<Integer, Join> fans = new LinkedHashMap<Integer, Join>();
    }

    public static class Join {
        public int id;
        public String languageCode;
        public long at;
    }

    /** A message room; its id is the app's message preview id. */
    public static class Conversation {
        public int id;
        /** Everyone ever in the room, and who is in it now, in joining order. */
        public final List<Integer> everyone = new ArrayList<Integer>(), members = new ArrayList<Integer>();
        public final List<Message> messages = new ArrayList<Message>();
        /** By user: the last message id read, and the last one deleted from that user's view. */
        public final Map<Integer, Integer> readUpTo = new HashMap<Integer, Integer>(), clearedUpTo = new HashMap<Integer, Integer>();
    }

    public static class Message {
        public int id, userId;
        public long createdAt;
        public String content;
    }

    public static class Keyword {
        public int id, weight;
        public String name, language_code;
    }

    public static class Notification {
        public int id, userId, senderId;
        public long createdAt;
        public String type, sourceType, sourceId, content;
    }

    public static class Report {
        public int userId, cardId;
        public String reason, otherReason;
    }

    public static class Image {
        public String cloud, format;
        public int width, height;
        public byte[] bytes;
    }

    /** A choice the app lists (a report reason, a notification setting), named per language. */
    public static class Choice {
        public String key, value;
        public Map<String, String> display_names;
    }

    public static class AppUpdate {
        public int current_version, force_update_version;
        public String url;
        public Map<String, String> messages;
    }

    /** The parts of the data file that no app call creates. */
    public static class Data {
        public List<Interest> interests;
        public List<Keyword> keywords;
        public List<Choice> report_reasons;
        public List<Choice> notification_preferences;
        public Map<String, Map<String, String>> notification_titles;
        public AppUpdate app_update;
        /** The videos each video host's stand-in holds: ids by provider (youtube, vimeo, viki, tudou). */
        public Map<String, List<String>> videos;
    }

    static Store load() throws IOException {
        Store store = new Store();
        try (InputStream in = Store.class.getResourceAsStream(DATA_FILE)) {
            store.data = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Data.class);
        }
        for (Interest interest : store.data.interests) {
            store.interests.put(interest.id, interest);
            store.images.put(interest.name, solidImage(Color.decode(interest.color)));
        }
        return store;
    }

    /** A 320x320 PNG of one colour: the picture of a catalogue interest or a video's thumbnail. */
    static Image solidImage(Color color) throws IOException {
        BufferedImage picture = new BufferedImage(320, 320, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = picture.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 320, 320);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", out);
        Image image = new Image();
        image.cloud = CATALOGUE_CLOUD;
        image.format = "png";
        image.width = 320;
        image.height = 320;
        image.bytes = out.toByteArray();
        return image;
    }

    public int nextId() {
        return sNextId++;
    }

    public static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** The text for the language, else the English one. */
    public static String inLanguage(Map<String, String> texts, String lang) {
        if (texts == null) {
            return null;
        }
        return texts.containsKey(lang) ? texts.get(lang) : texts.get("en");
    }

    public User user(int id) {
        return users.get(id);
    }

    public User userByName(String username) {
        for (User user : users.values()) {
            if (user.username.equalsIgnoreCase(username)) {
                return user;
            }
        }
        return null;
    }

    public User userByEmail(String email) {
        for (User user : users.values()) {
            if (user.email != null && user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    public User userByToken(String token) {
        for (User user : users.values()) {
            if (user.token.equals(token)) {
                return user;
            }
        }
        return null;
    }

    public User userByAuth(String provider, String uid) {
        for (User user : users.values()) {
            Auth auth = user.auths.get(provider);
            if (auth != null && auth.uid.equals(uid)) {
                return user;
            }
        }
        return null;
    }

    public Card card(int id) {
        Card card = cards.get(id);
        if (card == null) {
            throw ApiError.notFound("The card");
        }
        return card;
    }

    public Comment comment(int id) {
        Comment comment = comments.get(id);
        if (comment == null) {
            throw ApiError.notFound("The comment");
        }
        return comment;
    }

    public Collection collection(int id) {
        Collection collection = collections.get(id);
        if (collection == null) {
            throw ApiError.notFound("The collection");
        }
        return collection;
    }

    public Interest interest(String idOrName) {
        for (Interest interest : interests.values()) {
            if (String.valueOf(interest.id).equals(idOrName) || interest.name.equalsIgnoreCase(idOrName)) {
                return interest;
            }
        }
        throw ApiError.notFound("The interest");
    }

    /** Whether blocker set a block of the given target (feed, comment, message) on writer. */
    public boolean blocked(User blocker, int writerId, String target) {
        Block block = blocker == null ? null : blocker.blocks.get(writerId);
        if (block == null) {
            return false;
        }
        return "feed".equals(target) ? block.feed : "comment".equals(target) ? block.comment : block.message;
    }

    /** Tells the owner of a thing that sender acted on it; nothing when they are the same user. */
    public void notify(int ownerId, User sender, String type, String sourceType, Object sourceId, String content) {
        if (ownerId == sender.id) {
            return;
        }
        Notification notification = new Notification();
        notification.id = nextId();
        notification.userId = ownerId;
        notification.senderId = sender.id;
        notification.createdAt = System.currentTimeMillis();
        notification.type = type;
        notification.sourceType = sourceType;
        notification.sourceId = String.valueOf(sourceId);
        notification.content = content == null ? "" : content;
        notifications.add(notification);
    }

    /** Removes a card with its comments, clips and cover-page places. */
    public void removeCard(Card card) {
        cards.remove(card.id);
        comments.values().removeIf(comment -> comment.cardId == card.id);
        for (Collection collection : collections.values()) {
            collection.clips.remove(card.id);
        }
        for (User user : users.values()) {
            user.coverPage.remove(Integer.valueOf(card.id));
        }
    }
}
