// A stand-in for the app's API server: the JSON of stored records, as one caller sees them.
package com.lanretra.stub.api;

import com.lanretra.stub.api.Store.Card;
import com.lanretra.stub.api.Store.Collection;
import com.lanretra.stub.api.Store.Comment;
import com.lanretra.stub.api.Store.Interest;
import com.lanretra.stub.api.Store.User;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Builds the maps that Gson turns into the app's json classes (UserJson, AuthJson, CardJson,
 * CommentJson, CollectionJson, InterestJson), with the field names those classes read. Flags such
 * as liked or followed and the titles depend on the caller and the language of the call.
 */
public class Views {
    private static final int SUMMARY_LENGTH = 200;
    private final Call mCall;
    private final Store mStore;
    private final User mViewer;
    private final String mLang;

    Views(Call call) {
        this(call, call.user());
    }

    private Views(Call call, User viewer) {
        mCall = call;
        mStore = call.store;
        mViewer = viewer;
        mLang = call.lang();
    }

    /** A JSON object from key, value pairs; null values are left out. */
    public static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** ISO 8601 in UTC, for example 2026-12-14T10:00:00Z. */
    public static String time(long millis) {
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(
                Instant.ofEpochMilli(millis).atOffset(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS));
    }

    /** Where the Cloudinary stand-in serves a stored image, or null when there is none. */
    public String imageUrl(String publicId) {
        Store.Image image = publicId == null ? null : mStore.images.get(publicId);
        if (image == null) {
            return null;
        }
        return mCall.base + "/cloudinary/" + image.cloud + "/image/upload/" + publicId + "." + image.format;
    }

    private boolean isViewer(int userId) {
        return mViewer != null && mViewer.id == userId;
    }

    // ---- users

    public Map<String, Object> simpleUser(User user) {
        return obj("id", user.id, "username", user.username, "profile_image_url", imageUrl(user.imageId));
    }

    public Map<String, Object> user(User user) {
        List<Collection> own = collectionsOf(user);
        int likes = 0, views = 0, clippings = 0, cards = 0;
        for (Card card : mStore.cards.values()) {
            if (card.userId == user.id) {
                cards++;
                likes += card.likes.size();
                views += card.views;
                clippings += holding(card, c -> true).size();
            }
        }
        Set<Integer> people = new HashSet<Integer>();
        boolean followed = false;
        for (Collection collection : own) {
            people.addAll(collection.followers.keySet());
            followed |= mViewer != null && collection.followers.containsKey(mViewer.id);
        }
        String image = imageUrl(user.imageId);
        Map<String, Object> json = simpleUser(user);
        json.putAll(obj("collections_count", own.size(),
                "collections", own.stream().map(this::simpleCollection).collect(Collectors.toList()),
                "following_collections_count", mStore.collections.values().stream()
                        .filter(c -> c.followers.containsKey(user.id)).count(),
                "facebook_username", authName(user, "facebook"),
                "twitter_username", authName(user, "twitter"),
                "google_plus_username", authName(user, "google_oauth2"),
                "time_zone", user.timeZone,
                "people_count", people.size(),
                "likes_count", likes,
                "cards_count", cards,
                "parties_count", mStore.interests.values().stream().filter(i -> i.fans.containsKey(user.id)).count(),
                "profile_image_138", image,
                "profile_image_250", image,
                "unread_notifications_count", isViewer(user.id) ? unreadNotifications(user) : 0,
                "followed", followed,
                "views_count", views,
                "clippings_count", clippings,
                "first_language", user.firstLanguage,
                "language_preference", user.firstLanguage));
        return json;
    }

    /** The signed-in user's own record (AuthJson), seen as that user: plus token, e-mail and settings. */
    public Map<String, Object> auth(User user) {
        Map<String, Object> json = new Views(mCall, user).user(user);
        json.putAll(obj("token", user.token,
                "created_at", time(user.createdAt),
                "email", user.email,
                "use_notification", user.mobileKey != null,
                "use_facebook_og_actions", user.facebookOpenGraph,
                "admin", user.admin,
                "finished_sign_up_step", user.signUpStep,
                "facebook_token", authToken(user, "facebook"),
                "twitter_token", authToken(user, "twitter"),
                "google_plus_token", authToken(user, "google_oauth2")));
        return json;
    }

    private static String authName(User user, String provider) {
        Store.Auth auth = user.auths.get(provider);
        return auth == null ? null : auth.name;
    }

    private static String authToken(User user, String provider) {
        Store.Auth auth = user.auths.get(provider);
        return auth == null ? null : auth.token;
    }

    public int unreadNotifications(User user) {
        int count = 0;
        for (Store.Notification notification : mStore.notifications) {
            if (notification.userId == user.id && notification.id > user.notificationsSeenUpTo) {
                count++;
            }
        }
        return count;
    }

    // ---- cards

    /** Cards the caller may see (not by writers whose cards the caller hid), newest first. */
    public List<Card> cards(Predicate<Card> filter) {
        return mStore.cards.values().stream()
                .filter(c -> !mStore.blocked(mViewer, c.userId, "feed"))
                .filter(filter)
                .sorted(Comparator.comparingInt((Card c) -> c.id).reversed())
                .collect(Collectors.toList());
    }

    public List<Map<String, Object>> cardList(List<Card> cards) {
        return cards.stream().map(this::card).collect(Collectors.toList());
    }

    public Map<String, Object> card(Card card) {
        User author = mStore.user(card.userId);
        List<Collection> shown = holding(card, c -> c.isPublic);
        List<Map<String, Object>> resources = new ArrayList<Map<String, Object>>();
        String category = "TextPost";
        for (Store.Resource resource : card.resources) {
            boolean video = resource.videoUrl != null;
            String url = video ? resource.videoUrl : resource.imageId != null ? imageUrl(resource.imageId) : resource.url;
            resources.add(obj("id", resource.id, "type", video ? "video" : "image", "url", url,
                    "thumbnail_url", video ? resource.videoThumbnail : url,
                    "width", resource.width, "height", resource.height));
            if (resources.size() == 1) {
                category = video ? "VideoPost" : "ImagePost";
            }
        }
        List<Map<String, Object>> parties = new ArrayList<Map<String, Object>>();
        for (int id : card.parties) {
            Interest interest = mStore.interests.get(id);
            parties.add(obj("id", id, "title", Store.inLanguage(interest.titles, "en"),
                    "title_in_language", Store.inLanguage(interest.titles, mLang)));
        }
        boolean reported = mViewer != null
                && mStore.reports.stream().anyMatch(r -> r.cardId == card.id && r.userId == mViewer.id);
        boolean clipped = mViewer != null && (mViewer.coverPage.contains(card.id)
                || !holding(card, c -> c.userId == mViewer.id).isEmpty());
        return obj("id", card.id,
                "user_id", card.userId,
                "username", author.username,
                "user_profile_image_url", imageUrl(author.imageId),
                "title", card.title,
                "content", card.content,
                "content_summary", card.content == null || card.content.length() <= SUMMARY_LENGTH
                        ? card.content : card.content.substring(0, SUMMARY_LENGTH),
                "resources", resources,
                "category", card.category != null ? card.category : category,
                "parties", parties,
                "added_in", parties.isEmpty() ? null : parties.get(0).get("title_in_language"),
                "created_at", time(card.createdAt),
                "source_title", card.sourceVisible ? card.sourceTitle : null,
                "source_url", card.sourceVisible ? card.sourceUrl : null,
                "source_description", card.sourceVisible ? card.sourceDescription : null,
                "collections_count", shown.size(),
                "collections", shown.stream().map(this::simpleCollection).collect(Collectors.toList()),
                "comments_count", comments(card).size(),
                "likes_count", String.valueOf(card.likes.size()),
                "clippings_count", String.valueOf(holding(card, c -> true).size()),
                "liked", mViewer != null && card.likes.contains(mViewer.id),
                "reported", reported,
                "clipped", clipped,
                "language_code", card.languageCode,
                "view_count", String.valueOf(card.views),
                "sequence", String.valueOf(card.id));
    }

    /** Collections that hold the card and pass the filter, latest clip first. */
    public List<Collection> holding(Card card, Predicate<Collection> filter) {
        return mStore.collections.values().stream()
                .filter(c -> c.clips.containsKey(card.id) && filter.test(c))
                .sorted(Comparator.comparingLong((Collection c) -> c.clips.get(card.id)).reversed())
                .collect(Collectors.toList());
    }

    // ---- comments

    /** A card's comments, newest first. */
    public List<Comment> comments(Card card) {
        return mStore.comments.values().stream().filter(c -> c.cardId == card.id)
                .sorted(Comparator.comparingInt((Comment c) -> c.id).reversed())
                .collect(Collectors.toList());
    }

    /** A card's comments with likes, most liked first (ties: newest first). */
    public List<Comment> popularComments(Card card) {
        return comments(card).stream().sorted(Comparator.comparingInt((Comment c) -> c.likes.size()).reversed())
                .collect(Collectors.toList());
    }

    public Map<String, Object> comment(Comment comment) {
        User writer = mStore.user(comment.userId);
        List<Comment> top = popularComments(mStore.cards.get(comment.cardId)).stream()
                .filter(c -> !c.likes.isEmpty()).limit(3).collect(Collectors.toList());
        return obj("id", comment.id,
                "user_id", writer.id,
                "username", writer.username,
                "profile_image_url", imageUrl(writer.imageId),
                "content", comment.content,
                "likes_count", comment.likes.size(),
                "created_at", time(comment.createdAt),
                "liked", mViewer != null && comment.likes.contains(mViewer.id),
                "is_top", top.contains(comment));
    }

    public List<Map<String, Object>> commentList(List<Comment> comments) {
        return comments.stream().map(this::comment).collect(Collectors.toList());
    }

    // ---- collections

    /** A user's collections the caller may see (all of them for the owner), newest first. */
    public List<Collection> collectionsOf(User user) {
        return collections(c -> c.userId == user.id);
    }

    /** Collections the caller may see that pass the filter, newest first. */
    public List<Collection> collections(Predicate<Collection> filter) {
        return mStore.collections.values().stream()
                .filter(c -> c.isPublic || isViewer(c.userId))
                .filter(filter)
                .sorted(Comparator.comparingInt((Collection c) -> c.id).reversed())
                .collect(Collectors.toList());
    }

    /** The cards of a collection, latest clip first. */
    public List<Card> cardsOf(Collection collection) {
        List<Card> cards = cards(c -> collection.clips.containsKey(c.id));
        cards.sort(Comparator.comparingLong((Card c) -> collection.clips.get(c.id)).reversed());
        return cards;
    }

    /** The picture of the latest clipped card that has one. */
    public String coverUrl(Collection collection) {
        for (Card card : cardsOf(collection)) {
            for (Store.Resource resource : card.resources) {
                if (resource.videoUrl == null) {
                    return resource.imageId != null ? imageUrl(resource.imageId) : resource.url;
                }
            }
        }
        return null;
    }

    public Map<String, Object> simpleCollection(Collection collection) {
        return obj("id", collection.id, "title", collection.title, "image_url", coverUrl(collection));
    }

    public Map<String, Object> collection(Collection collection) {
        Set<Integer> partyIds = new java.util.LinkedHashSet<Integer>();
        for (Card card : cardsOf(collection)) {
            partyIds.addAll(card.parties);
        }
        List<Map<String, Object>> parties = new ArrayList<Map<String, Object>>();
        for (int id : partyIds) {
            parties.add(obj("id", id, "title", Store.inLanguage(mStore.interests.get(id).titles, mLang)));
        }
        String cover = coverUrl(collection);
        return obj("id", collection.id,
                "title", collection.title,
                "description", collection.description,
                "cover_page_url", cover,
                "cover_page_url_320", cover,
                "cards_count", String.valueOf(cardsOf(collection).size()),
                "curator", mStore.user(collection.userId).username,
                "followers_count", String.valueOf(collection.followers.size()),
                "public", collection.isPublic,
                "likes_count", String.valueOf(collection.likes.size()),
                "followed", mViewer != null && collection.followers.containsKey(mViewer.id),
                "liked", mViewer != null && collection.likes.contains(mViewer.id),
                "published_parties", parties);
    }

    public List<Map<String, Object>> collectionList(List<Collection> collections) {
        return collections.stream().map(this::collection).collect(Collectors.toList());
    }

    /** Most followed first, then most liked, then newest. */
    public static final Comparator<Collection> POPULAR_COLLECTIONS =
            Comparator.comparingInt((Collection c) -> c.followers.size())
                    .thenComparingInt(c -> c.likes.size())
                    .thenComparingInt(c -> c.id).reversed();

    // ---- interests

    public Map<String, Object> interest(Interest interest) {
        List<Card> cards = cards(c -> c.parties.contains(interest.id));
        List<Card> inLanguage = cards.stream().filter(c -> mLang.equals(c.languageCode)).collect(Collectors.toList());
        Set<String> codes = new java.util.TreeSet<String>();
        cards.forEach(c -> codes.add(c.languageCode));
        interest.fans.values().forEach(j -> codes.add(j.languageCode));
        List<Map<String, Object>> languages = new ArrayList<Map<String, Object>>();
        for (String code : codes) {
            long count = cards.stream().filter(c -> code.equals(c.languageCode)).count();
            languages.add(obj("language", new Locale(code).getDisplayLanguage(new Locale(code)), "language_code", code,
                    "count", count, "followers_count", fansIn(interest, code)));
        }
        User moderator = moderator(interest, mLang);
        return obj("id", interest.id,
                "name", interest.name,
                "title", Store.inLanguage(interest.titles, "en"),
                "title_in_language", Store.inLanguage(interest.titles, mLang),
                "description_in_language", Store.inLanguage(interest.descriptions, mLang),
                "image_url", imageUrl(interest.name),
                "cards_count", cards.size(),
                "cards_count_in_language", inLanguage.size(),
                "collections_count_in_language", collections(c -> c.clips.keySet().stream()
                        .anyMatch(id -> inLanguage.contains(mStore.cards.get(id)))).size(),
                "publishers_count", cards.stream().map(c -> c.userId).distinct().count(),
                "publishers_count_in_language", inLanguage.stream().map(c -> c.userId).distinct().count(),
                "fans_count", interest.fans.size(),
                "fans_count_in_language", fansIn(interest, mLang),
                "members_count", interest.fans.size(),
                "current_moderator_in_language", moderator == null ? null : simpleUser(moderator),
                "languages", languages,
                "cards_count_per_language", languages,
                "joined", mViewer != null && interest.fans.containsKey(mViewer.id));
    }

    public List<Map<String, Object>> interestList(List<Interest> interests) {
        return interests.stream().map(this::interest).collect(Collectors.toList());
    }

    public static long fansIn(Interest interest, String lang) {
        return interest.fans.values().stream().filter(j -> lang.equals(j.languageCode)).count();
    }

    /** The editor of an interest in a language: whoever posted the most cards there (the first on ties). */
    public User moderator(Interest interest, String lang) {
        Map<Integer, Integer> counts = new LinkedHashMap<Integer, Integer>();
        mStore.cards.values().stream().filter(c -> c.parties.contains(interest.id) && lang.equals(c.languageCode))
                .forEach(c -> counts.merge(c.userId, 1, Integer::sum));
        int best = 0;
        User moderator = null;
        for (Map.Entry<Integer, Integer> entry : counts.entrySet()) {
            if (entry.getValue() > best) {
                best = entry.getValue();
                moderator = mStore.user(entry.getKey());
            }
        }
        return moderator;
    }

    /** Most fans first, then catalogue order. */
    public static final Comparator<Interest> POPULAR_INTERESTS =
            Comparator.comparingInt((Interest i) -> -i.fans.size()).thenComparingInt(i -> i.id);
}
