/*
 * Serves in-memory JSON model objects held in LanretraTable as Android cursors, and offers static
 * helpers that read and change those tables. Data enters through the static insert,
 * addToFilteredList and merge calls. Callers build a list key with a get...Filter method and wrap
 * it in a URI with a get...ListUri method; query then resolves that URI through sUriMatcher to a
 * cursor over the matching list. Filtered lists are kept per filter string in four maps, picked by
 * element class through sFilteredMapDictionary. The provider's own insert, update and delete do
 * nothing, so all writes go through the static methods.
 */
package com.lanretra.application.data_provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.lanretra.android.R;
import com.lanretra.application.card_merger.ICardsMerger;
import com.lanretra.application.cursor.CardCursor;
import com.lanretra.application.cursor.CollectionCursor;
import com.lanretra.application.cursor.CollectionGroupCursor;
import com.lanretra.application.cursor.CommentCursor;
import com.lanretra.application.cursor.ExploreCursor;
import com.lanretra.application.cursor.InterestCursor;
import com.lanretra.application.cursor.MessageCursor;
import com.lanretra.application.json.CardJson;
import com.lanretra.application.json.CollectionJson;
import com.lanretra.application.json.CommentJson;
import com.lanretra.application.json.ExploreJson;
import com.lanretra.application.json.InterestJson;
import com.lanretra.application.json.MessageJson;
import com.lanretra.application.json.MessagePreviewJson;
import com.lanretra.application.json.UserJson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LanretraProvider extends ContentProvider {
	private static final String TAG = "LanretraProvider";

	private static final String AUTHORITY = "com.lanretra.android";

	/**
	 * List URIs take a filter as their last segment and single-item URIs take a numeric id; the
	 * ALL_ variants end in the literal segment all, which query then uses as the filter.
	 */
	public static final Uri CARD_LIST_URI = Uri.parse("content://" + AUTHORITY + "/json/cards");
    public static final Uri ALL_CARD_LIST_URI = Uri.parse("content://" + AUTHORITY + "/json/cards/all");
	public static final Uri CARD_URI = Uri.parse("content://" + AUTHORITY + "/json/card");
	public static final Uri INTEREST_URI = Uri.parse("content://" + AUTHORITY + "/json/interest");
    public static final Uri INTEREST_LIST_URI = Uri.parse("content://" + AUTHORITY + "/json/interests");
    public static final Uri ALL_INTEREST_LIST_URI = Uri.parse("content://" + AUTHORITY + "/json/interests/all");
    public static final Uri ALL_USER_LIST_URI = Uri.parse("content://" + AUTHORITY + "/json/users/all");
    private static final Uri COMMENT_URI = Uri.parse("content://" + AUTHORITY + "/json/comments");
	private static final Uri TAGGED_INTEREST_LIST_URI = Uri.parse("content://" + AUTHORITY + "/json/parties");
    public static final Uri COLLECTION_LIST_URI = Uri.parse("content://" + AUTHORITY + "/json/collections");
    public static final Uri COLLECTION_GROUP_URI = Uri.parse("content://" + AUTHORITY + "/json/collections/group");
    public static final Uri KEYWORD_LIST_URI = Uri.parse("content://" + AUTHORITY + "/json/keywords");

	public static final Uri MESSAGE_LIST_URI = Uri.parse("content://" + AUTHORITY + "/json/messages");

	/**
	 * Match codes that sUriMatcher returns and that query and getType switch on; only the codes
	 * with a case in query produce a cursor.
	 */
	private static final int JSON_CARD = 1001;
	private static final int JSON_CARD_LIST = 1002;
	private static final int JSON_INTEREST = 2001;
	private static final int JSON_INTEREST_LIST = 2002;
	private static final int JSON_USER = 3001;
    private static final int JSON_USER_LIST = 3002;
	private static final int JSON_CARD_COMMENT_LIST = 4001;
    private static final int JSON_CARD_COMMENT_LIKE_LIST = 4002;
	private static final int JSON_COLLECTION = 5001;
    private static final int JSON_COLLECTION_LIST = 5002;
    private static final int JSON_COLLECTION_GROUP = 5003;
	private static final int JSON_KEYWORD_LIST = 6001;
	private static final int JSON_MESSAGE_LIST = 7001;

	/**
	 * Maps a model class's simple name to the LanretraTable filtered map for that type. It is
	 * filled once by buildInitFilteredMapList from the static block and read by the generic add,
	 * remove and clear helpers.
	 */
	static private final HashMap<String, Map> sFilteredMapDictionary = new HashMap<String, Map>(4);

	private static void buildInitFilteredMapList() {
		sFilteredMapDictionary.put(ExploreJson.class.getSimpleName(), LanretraTable.FilteredKeywords);
		sFilteredMapDictionary.put(CardJson.class.getSimpleName(), LanretraTable.FilteredCards);
		sFilteredMapDictionary.put(CollectionJson.class.getSimpleName(), LanretraTable.FilteredCollections);
		sFilteredMapDictionary.put(InterestJson.class.getSimpleName(), LanretraTable.FilteredInterests);
	}

	/**
	 * Returns null for any class other than the four registered ones; a subclass is looked up by
	 * its own simple name, not its parent's.
	 */
	private static Map getFilteredList(Class clx) {
		return sFilteredMapDictionary.get(clx.getSimpleName());
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Queries on one provider instance run one at a time.
		synchronized (this) {
			Cursor out = null;
			// For list URIs the last segment is the filter key into LanretraTable. For id URIs it is
			// the numeric id that parseId reads.
			String filter = uri.getLastPathSegment();

			// Codes that match but have no case here, such as JSON_USER, JSON_USER_LIST and
			// JSON_COLLECTION, reach default and throw, as do URIs that match nothing.
			switch (sUriMatcher.match(uri)) {
			case JSON_CARD:
				// parseId reads the last segment as a long; the cast keeps the low 32 bits,
				// matching the int ids the table lookups take.
				out = createCardCursor((int) ContentUris.parseId(uri));
				break;
			case JSON_CARD_LIST:
				out = createCardCursor(filter);
				break;
			case JSON_INTEREST:
				out = creatrInterestCursor((int) ContentUris.parseId(uri));
				break;
            case JSON_INTEREST_LIST:
				// getQuery returns the raw query string, such as excludeFollowed=true, which the
				// cursor builder tests by substring.
				out = createInterestCursor(filter, uri.getQuery());
				break;
            case JSON_COLLECTION_LIST:
                out = createCollectionListCursor(filter, uri.getQuery());
                break;
			case JSON_CARD_COMMENT_LIST:
				out = createCommentCursor((int) ContentUris.parseId(uri));
				break;
            case JSON_CARD_COMMENT_LIKE_LIST:
                out = createCommentLikeCursor((int) ContentUris.parseId(uri));
                break;
			case JSON_KEYWORD_LIST:
				// Passes the provider context so the popular head entry gets its name from the
				// string resource.
				out = createKeywordCursor(getContext(), filter);
				break;
			case JSON_MESSAGE_LIST:
				out = createMessageCursor((int)ContentUris.parseId(uri));
				break;
            case JSON_COLLECTION_GROUP:
                out = new CollectionGroupCursor(LanretraProvider.this.getContext());
                break;
			default:
				throw new IllegalArgumentException();
			}
			return out;
		}
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case JSON_CARD:
			return "vnd.lanretra.androidt/card";
		case JSON_INTEREST:
			return "vnd.lanretra.androidt/party";
		case JSON_INTEREST_LIST:
			return "vnd.lanretra.android/parties";
		}
		return "*/*";
	}

	/**
	 * Writes through the ContentResolver are ignored and report that nothing changed; callers
	 * change data with the static insert, remove and update helpers instead.
	 */
	@Deprecated
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Deprecated
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Deprecated
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	/**
	 * The constructor argument is the code returned for the bare authority URI. In the patterns, #
	 * matches a numeric segment and * matches any text segment.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(13);

	static {
		// Card URIs
		sUriMatcher.addURI(AUTHORITY, "json/card/#", JSON_CARD);
		sUriMatcher.addURI(AUTHORITY, "json/cards/*", JSON_CARD_LIST);
		// Interest URIs
		sUriMatcher.addURI(AUTHORITY, "json/interest/#", JSON_INTEREST);
		sUriMatcher.addURI(AUTHORITY, "json/interests/*", JSON_INTEREST_LIST);
		// User URIs
		sUriMatcher.addURI(AUTHORITY, "json/user/#", JSON_USER);
		sUriMatcher.addURI(AUTHORITY, "json/users/*", JSON_USER_LIST);
		// Comment URIs
		sUriMatcher.addURI(AUTHORITY, "json/comments/#", JSON_CARD_COMMENT_LIST);
        // PopularComment URIs
        sUriMatcher.addURI(AUTHORITY, "json/comments_like/#", JSON_CARD_COMMENT_LIKE_LIST);
		// Collection URIs
        sUriMatcher.addURI(AUTHORITY, "json/collections/group", JSON_COLLECTION_GROUP);
		sUriMatcher.addURI(AUTHORITY, "json/collection/#", JSON_COLLECTION);
        // json/collections/group is registered before this pattern, and UriMatcher tries a node's
        // children in the order they were added. So the exact segment group wins over *, and the
        // group URI is not read as a collection list with filter group.
        sUriMatcher.addURI(AUTHORITY, "json/collections/*", JSON_COLLECTION_LIST);
		// Keyword URIs
		sUriMatcher.addURI(AUTHORITY, "json/keywords/*", JSON_KEYWORD_LIST);
		// Message URIs
		sUriMatcher.addURI(AUTHORITY, "json/messages/#", JSON_MESSAGE_LIST);

		// This runs after sFilteredMapDictionary exists, because static initializers run in source
		// order and that field is declared above this block.
		buildInitFilteredMapList();
	}

	// get list of elements

	public static ArrayList<CardJson> getFilteredCards(String filter) {
		// Returns the list stored in the map for the filter, so changes made through it show up in
		// later queries of that filter.
		synchronized(LanretraProvider.class) {
			return LanretraTable.FilteredCards.get(filter);
		}
	}

	public static ArrayList<InterestJson> getFilteredInterests(String filter) {
		synchronized(LanretraProvider.class) {
			return LanretraTable.FilteredInterests.get(filter);
		}
	}

    public static ArrayList<CollectionJson> getFilteredCollections(String filter) {
        synchronized (LanretraProvider.class) {
            return LanretraTable.FilteredCollections.get(filter);
        }
    }

	/**
	 * Edits the stored list in place. When the first entry is missing or its id is not 0, a new
	 * popular entry with id 0 and weight 0 goes to the head, so the next call finds it and adds no
	 * second one. Example: ids [7, 3] become [0, 7, 3], while [0, 7] keeps its order and is only
	 * relabelled. With a context the name comes from the string resource; without one, a new entry
	 * gets the fixed text Popular and an existing one keeps its name.
	 */
	public static ArrayList<ExploreJson> getFilteredKeywords(Context context, String filter) {
		synchronized (LanretraProvider.class) {
			ArrayList<ExploreJson> popularList = LanretraTable.FilteredKeywords.get(filter);
			// make sure the list starts with the "popular" entry (id 0)

			if (popularList.size() == 0 || popularList.get(0).id != 0) {
				ExploreJson popularExplore = new ExploreJson();
				if(context != null){
					popularExplore.name = context.getString(R.string.popular);
				} else {
					popularExplore.name = "Popular";
				}
				popularExplore.id = 0;
				popularExplore.weight = 0;

				popularList.add(0, popularExplore);
			} else {
				if(context != null){
					popularList.get(0).name = context.getString(R.string.popular);
				}
			}
			return popularList;
		}
	}

	// get list of elements

	// get single element

	public static CardJson getCard(int id) {
		return LanretraTable.CardTable.get(id);
	}

	/**
	 * Scans the interest table in order and compares each title with tag; it returns the first
	 * equal title, or null when none matches or the table is empty.
	 */
	public static InterestJson getInterest(String tag) {
		int size = LanretraTable.InterestTable.size();
		for (int i = 0; i < size; i++) {
			InterestJson interest = LanretraTable.InterestTable.valueAt(i);
			if (interest.getTitle().equals(tag)) {
				return interest;
			}
		}
		return null;
	}

	public static InterestJson getInterest(int id) {
		return LanretraTable.InterestTable.get(id);
	}

	/**
	 * Scans one preview's message list by id; the list from get is iterated directly, so one must
	 * exist for messagePreviewId.
	 */
	public static MessageJson getMessage(int messagePreviewId, int messageId) {
		List<MessageJson> messageList = LanretraTable.MessageTable.get(messagePreviewId);
		for (MessageJson message : messageList) {
			if (message.id == messageId) {
				return message;
			}
		}
		return null;
	}

	/**
	 * Searches the recent list first and then the liked list, so a comment found in both returns
	 * the recent copy. Both lists for cardId are iterated directly and must exist.
	 */
	public static CommentJson getComment(int cardId, int commentId) {
		List<CommentJson> recent = LanretraTable.CommentRecentTable.get(cardId);
		for (CommentJson comment : recent){
			if(comment.id == commentId){
				return comment;
			}
		}
        List<CommentJson> like = LanretraTable.CommentLikeTable.get(cardId);
        for (CommentJson comment : like){
            if(comment.id == commentId){
                return comment;
            }
        }

		return null;
	}

	/**
	 * Returns the list the table holds, so deleteComments clears the stored lists themselves.
	 */
	public static List<CommentJson> getRecentCommentList(int id){
		return LanretraTable.CommentRecentTable.get(id);
	}

    public static List<CommentJson> getPopularCommentList(int id){
        return LanretraTable.CommentLikeTable.get(id);
    }

	public static CollectionJson getCollection(int id) {
		return LanretraTable.CollectionTable.get(id);
	}

    public static UserJson getUser(String username) {
        // Looks the user up through a key built from the username alone.
        return LanretraTable.UserTable.get(new LanretraTable.UserKey(username));
    }

    public static UserJson getUser(int id) {
        // The table is ordered by username, which a key with an id alone can't be searched by.
        for (UserJson user : LanretraTable.UserTable.values()) {
            if (user.id == id) {
                return user;
            }
        }
        return null;
    }

	// get single element

	// delete elements
	public static void clearFilteredLists() {
		// Empties every list in the four filtered maps but keeps their keys, so each filter still
		// maps to the same, now empty, list object.
		clearTable(LanretraTable.FilteredKeywords);
		clearTable(LanretraTable.FilteredCollections);
		clearTable(LanretraTable.FilteredInterests);
		clearTable(LanretraTable.FilteredCards);
	}

	private static void clearTable(Map<String, ?> aTable) {
		for (String filter : aTable.keySet()) {
			Object o = aTable.get(filter);
			// Only ArrayList values are cleared; a value of any other type is left untouched.
			if(o instanceof ArrayList) {
				((ArrayList)o).clear();
			}
		}
	}

	/**
	 * Picks the map by clazz's simple name and empties that filter's list if one exists; a null
	 * filter does nothing.
	 */
	public static void clearFilteredList(String filter, Class<?> clazz) {
		if (filter != null) {
			Map map = getFilteredList(clazz);
			ArrayList arrayList = (ArrayList) map.get(filter);
			if (arrayList != null) {
				arrayList.clear();
			}
		}
	}

	public static void clearFilteredCollections(String filter) {
		ArrayList<CollectionJson> arrayList = LanretraTable.FilteredCollections.get(filter);
		if (arrayList != null) {
			arrayList.clear();
		}
	}

	/**
	 * The map is chosen by element's runtime class, and ArrayList.remove(Object) drops only the
	 * first element equal to element.
	 */
	public static <T> void removeFromFilteredList(String filter, T element) {
		if (filter != null) {
			Map map = getFilteredList(element.getClass());
			ArrayList<T> arrayList = (ArrayList<T>) map.get(filter);
			if (arrayList != null) {
				arrayList.remove(element);
			}
		}
	}

	/**
	 * Removes the preview's whole entry from the table, unlike the clear helpers, which empty
	 * lists in place.
	 */
	public static void clearMessages(int messagePreviewId) {
		LanretraTable.MessageTable.remove(messagePreviewId);
	}

    /**
     * Removes the comment with commentId from both the recent and the liked list of cardId. It
     * returns the removed object, which is the liked copy when the comment was in both lists, or
     * null when neither list held it. Each loop breaks right after a successful remove, so the
     * for-each iterator is never advanced over a changed list.
     */
    public static CommentJson deleteComment(int cardId, int commentId) {
	    CommentJson ret = null;
        List<CommentJson> recent = LanretraTable.CommentRecentTable.get(cardId);
        for(CommentJson comment : recent){
            if(comment.id == commentId && recent.remove(comment)){
	            ret = comment;
                break;
            }
        }

        List<CommentJson> like = LanretraTable.CommentLikeTable.get(cardId);
        for (CommentJson comment : like){
            if(comment.id == commentId && like.remove(comment)){
	            ret = comment;
                break;
            }
        }

	    return ret;
    }

	/**
	 * Removes by equals from both lists; a list that lacks the comment is left as it is.
	 */
	public static void deleteComment(int cardId, CommentJson comment) {
		List<CommentJson> recent = LanretraTable.CommentRecentTable.get(cardId);
		recent.remove(comment);

		List<CommentJson> like = LanretraTable.CommentLikeTable.get(cardId);
		like.remove(comment);
	}

	/**
	 * Empties both lists for the card in place rather than removing them, so they stay available
	 * for later inserts.
	 */
	public static void deleteComments(int id){
		List<CommentJson> recent = getRecentCommentList(id);
		recent.clear();

		List<CommentJson> popular = getPopularCommentList(id);
		popular.clear();
	}

	public static void deletePopularComments(int cardId) {
		List<CommentJson> like = LanretraTable.CommentLikeTable.get(cardId);
		like.clear();
	}

	public static void deleteCollection(int id) {
		LanretraTable.CollectionTable.delete(id);
	}

	// delete elements

	// update elements

	public static CardJson updateCardLikeStatus(int id, boolean liked) {
		// Sets liked and moves likes_count, which is stored as text, by one. Liking at 4 gives 5,
		// unliking at 4 gives 3, and unliking at 0 stays 0 through Math.max. Text that does not
		// parse leaves the count unchanged, but liked is still set. The card is then put back into
		// CardTable; an unknown id yields null, which insertCard ignores.
		CardJson card = getCard(id);
		if (card != null) {
			card.liked = liked;
			try {
				int likesCount = Integer.valueOf(card.likes_count);
				if (liked) {
					likesCount++;
				} else {
					likesCount = Math.max(likesCount - 1, 0);
				}
				card.likes_count = String.valueOf(likesCount);
			} catch (NumberFormatException e) {
			}
		}
		insertCard(card);
		return card;
	}

	public static void updateMessagePreviewLatestContent(int previewId) {
		// Copies the last message's content and created_at into the preview, so the list order set
		// by insertMessage or sortMessage decides which message counts as latest. Nothing happens
		// when the preview is unknown or its list is missing or empty. sortMessagePreview is
		// called only after updated_at has changed.
		MessagePreviewJson messagePreview = LanretraInstanceData.getMessagePreview(previewId);
		if (messagePreview != null) {
			List<MessageJson> messageList = LanretraTable.MessageTable.get(previewId);
			if (messageList != null && messageList.size() != 0) {
				MessageJson message = messageList.get(messageList.size() - 1);
				if (message != null) {
					messagePreview.latest_content = message.content;
					messagePreview.updated_at = message.created_at;
					LanretraInstanceData.sortMessagePreview();
				}
			}
		}
	}

	// update elements

	// insert elements

	public static void insertCard(CardJson card) {
		if (card != null) {
			// Puts the card by id, so a card whose id already exists replaces the stored one.
			LanretraTable.CardTable.put(card.id, card);
		}
	}

	public static void insertInterest(InterestJson interest) {
		if (interest != null) {
			LanretraTable.InterestTable.put(interest.id, interest);
		}
	}

	public static void insertUser(UserJson user) {
		if (user != null) {
			LanretraTable.UserTable.put(new LanretraTable.UserKey(user), user);
		}
	}

	public static void insertMessage(int previewId, MessageJson message) {
		// Locks on the message table so inserts and sorts do not interleave. contains uses equals,
		// so a message that is already present is not added twice. The list for previewId must
		// already exist.
		synchronized (LanretraTable.MessageTable) {
			List<MessageJson> messageList = LanretraTable.MessageTable.get(previewId);
			if (!messageList.contains(message)) {
				messageList.add(message);
			}
		}
	}

	public static void insertMessage(int previewId, MessageJson message, int index) {
		synchronized (LanretraTable.MessageTable) {
			List<MessageJson> messageList = LanretraTable.MessageTable.get(previewId);
			if (!messageList.contains(message)) {
				// add(index, ...) needs 0 <= index <= size and throws IndexOutOfBoundsException
				// otherwise.
				messageList.add(index, message);
			}
		}
	}

	public static void sortMessage(int previewId) {
		synchronized (LanretraTable.MessageTable) {
			// Sorts by MessageJson's natural ordering, under the same lock as the inserts.
			Collections.sort(LanretraTable.MessageTable.get(previewId));
		}
	}

	public static void insertExplore(ExploreJson explore) {
		if (explore == null) {
			return;
		}
		LanretraTable.KeywordTable.put(explore.id, explore);
	}

	public static void insertCollection(CollectionJson collection) {
		if (collection != null) {
			LanretraTable.CollectionTable.put(collection.id, collection);
		}
	}

    public static void insertRecentComment(int cardId, CommentJson comment){
	    // contains and indexOf use equals, so a newer object equal to a stored comment takes the
	    // old one's slot, and a comment not yet present goes to the head. Example: [a, b, c] with
	    // an updated b gives [a, b', c], and a new d gives [d, a, b, c]. The liked list is only
	    // refreshed in place and never gains a new comment here. Both lists for cardId must exist.
	    List<CommentJson> list = LanretraTable.CommentRecentTable.get(cardId);
	    int beforeRemovePosition = 0;
	    if(list.contains(comment)){
		    beforeRemovePosition = list.indexOf(comment);
		    list.remove(comment);
	    }
	    list.add(beforeRemovePosition, comment);

	    list = LanretraTable.CommentLikeTable.get(cardId);
	    if(list.contains(comment)){
		    beforeRemovePosition = list.indexOf(comment);
		    list.remove(comment);
		    list.add(beforeRemovePosition, comment);
	    }
    }

	public static void insertRecentCommentLast(int cardId, CommentJson comment){
		// Follows the same replace-in-place rule as insertRecentComment, but a new comment is
		// appended instead, so [a, b] plus d gives [a, b, d].
		List<CommentJson> list = LanretraTable.CommentRecentTable.get(cardId);
		if(list.contains(comment)){
			int beforeRemovePosition = list.indexOf(comment);
			list.remove(comment);
			list.add(beforeRemovePosition, comment);
		} else {
			list.add(comment);
		}

		list = LanretraTable.CommentLikeTable.get(cardId);
		if (list.contains(comment)) {
			int beforeRemovePosition = list.indexOf(comment);
			list.remove(comment);
			list.add(beforeRemovePosition, comment);
		}
	}

    public static void insertPopularComment(int cardId, CommentJson comment) {
        // Mirrors insertRecentCommentLast with the two lists swapped: new comments are appended to
        // the liked list and are only refreshed in the recent list.
        List<CommentJson> list = LanretraTable.CommentLikeTable.get(cardId);
        if(list.contains(comment)){
            int beforeRemovePosition = list.indexOf(comment);
            list.remove(comment);
            list.add(beforeRemovePosition, comment);
        } else {
            list.add(comment);
        }

	    list = LanretraTable.CommentRecentTable.get(cardId);
	    if(list.contains(comment)){
		    int beforeRemovePosition = list.indexOf(comment);
		    list.remove(comment);
		    list.add(beforeRemovePosition, comment);
	    }
    }

	// insert elements

	// modify filter to group of items

	public static <T> void addToFilteredList(String filter, T element) {
        addToFilteredList(filter, element, false);
	}

    public static <T> void addToFilteredListHead(String filter, T element) {
        addToFilteredList(filter, element, true);
    }

    /**
     * The element's runtime class picks one of the four registered maps, and a missing list for
     * filter is created and stored. An equal element already present is replaced in its slot;
     * otherwise addHead decides between head and tail. Example: with list [x, y], adding z with
     * addHead gives [z, x, y], and adding a newer y gives [x, y'] with its position kept. A null
     * filter or element does nothing.
     */
    private static <T> void addToFilteredList(String filter, T element, boolean addHead) {
        if (filter != null && element != null) {
            Map map = getFilteredList(element.getClass());
            ArrayList<T> arrayList = (ArrayList<T>) map.get(filter);
            if (arrayList == null) {
                arrayList = new ArrayList<T>();
                map.put(filter, arrayList);
            }
            int index = arrayList.indexOf(element);
            if (index >= 0) {
                arrayList.remove(index);
                arrayList.add(index, element);
            } else if(addHead) {
                arrayList.add(0, element);
            } else {
                arrayList.add(element);
            }
        }
    }

	public static void mergeCardsToFilteredList(String filter, CardJson[] cards, ICardsMerger merger) {
		// Holds the FilteredCards lock, the same one removeCardsFromFilteredListByUserId takes,
		// while the merger folds cards into the filter's stored list. How duplicates and order are
		// handled is left to the merger.
		if (filter != null && cards != null && merger != null) {
			synchronized (LanretraTable.FilteredCards) {
				ArrayList<CardJson> arrayList = LanretraTable.FilteredCards.get(filter);
				merger.merge(arrayList, cards);
			}
		}
	}

	public static void clearInterests(String filter) {
		// Locks the class, as getFilteredInterests does, and empties the list in place while
		// keeping the filter key.
		synchronized (LanretraProvider.class) {
			ArrayList<InterestJson> interests = LanretraTable.FilteredInterests.get(filter);
			if (interests != null) {
				interests.clear();
			}
		}
	}

	public static void clearCollections(String filter) {
		synchronized (LanretraProvider.class) {
			ArrayList<CollectionJson> collections = LanretraTable.FilteredCollections.get(filter);
			if (collections != null) {
				collections.clear();
			}
		}
	}

	// remove the given user's cards from a filtered list
	public static void removeCardsFromFilteredListByUserId(String filter, int userId) {
		// A null filter or a userId of 0 does nothing. Matches are gathered first and removed with
		// removeAll after the loop, because removing inside the for-each would throw
		// ConcurrentModificationException.
		if (filter != null && userId != 0) {
			synchronized (LanretraTable.FilteredCards) {
				ArrayList<CardJson> removeList = new ArrayList<CardJson>();
				ArrayList<CardJson> arrayList = LanretraTable.FilteredCards.get(filter);
				for (CardJson card : arrayList) {
					if (card.user_id == userId) {
						removeList.add(card);
					}
				}
				arrayList.removeAll(removeList);
			}
		}
	}

    // remove a deleted card from every filtered list and notify those lists

	public static void removeCard(Context context, int cardId) {
		// The card object is fetched first so it can be matched by equals in each filtered list.
		// Only filters whose list held the card get a change notification, sent on the URI
		// getCardListUri builds for that filter. Removing inside the key loop changes only the
		// lists, not the key set, so the iteration over keys stays valid.
		CardJson deleteCard = getCard(cardId);
		if (deleteCard != null) {
			LanretraTable.CardTable.delete(cardId);

			Set<String> filters = LanretraTable.FilteredCards.keySet();
			for (String filter : filters) {
				ArrayList<CardJson> cards = LanretraTable.FilteredCards.get(filter);
				if (cards.contains(deleteCard)) {
					cards.remove(deleteCard);
					context.getContentResolver().notifyChange(getCardListUri(filter), null);
				}
			}
		}
	}

	// get uri
	public static Uri getCardListUri(String filter) {
        if(filter == null){
            return ALL_CARD_LIST_URI;
        }

		Uri.Builder builder = CARD_LIST_URI.buildUpon();
		builder.appendPath(filter);
		return builder.build();
	}

	public static Uri getCardUri(int id) {
		return ContentUris.withAppendedId(CARD_URI, id);
	}

	public static Uri getInterestListUri(String filter) {
		if(filter == null){
			return ALL_INTEREST_LIST_URI;
		}

        Uri.Builder builder = INTEREST_LIST_URI.buildUpon();
        builder.appendPath(filter);
        return builder.build();
	}

    public static Uri getCollectionListUri(String filter) {
        return getCollectionListUri(filter, false);
    }

    public static Uri getCollectionListUri(String filter, boolean excludeJoinedList) {
        Uri.Builder builder = COLLECTION_LIST_URI.buildUpon();
        if(excludeJoinedList) {
            builder.appendQueryParameter("excludeFollowed", "true");
        }
        builder.appendPath(filter);
        return builder.build();
    }

    public static Uri getCommentListUri(int parentId) {
        return ContentUris.withAppendedId(COMMENT_URI, parentId);
    }

    public static Uri getCollectionGroupUri(){
        return COLLECTION_GROUP_URI;
    }

    public static Uri getKeywordListUri(String filter) {
        Uri.Builder builder = KEYWORD_LIST_URI.buildUpon();
        builder.appendPath(filter);
        return builder.build();
    }


    // get filter
    public static String getInterestFilter(int categoryId, String sort, String query) {
        // Example: categoryId 3, sort new and query cat give interest-3-new-cat; %s writes a null
        // argument as the text null.
        return String.format("interest-%d-%s-%s", categoryId, sort, query);
    }

    public static String getCollectionFilter(int interestId) {
        // Example: interest 5 gives collection5.
        return "collection" + interestId;
    }

    public static String getSearchFilter(String value, String type) {
        return "search-" + value + "-" + type;
    }

    public static String getCuratedCollectionFilter(Context context) {
        String username = LanretraInstanceData.getCurrentUsername(context);
        // Concatenating the null literal appends the text null, so user ann gives Curatedannnull;
        // the key must be built the same way each time for the list to be found again.
        return "Curated" + username + null;
    }

    public static String getFollowingCollectionFilter(Context context) {
        String username = LanretraInstanceData.getCurrentUsername(context);
        // Built the same way as the curated key, so user ann gives Followingannnull.
        return "Following" + username + null;
    }

    public static String getCoverPageFilter(String username) {
        return "coverpage_" + username;
    }

    public static String getExploreFilter(int keywordId, String username) {
        // There is no separator between the id and the username: keyword 12 and user ann give
        // keyword-12ann.
        return "keyword-" + keywordId + username;
    }

	public static String getFeedFilter(Context context) {
		String username = LanretraInstanceData.getCurrentUsername(context);
		return "feed-" + username;
	}

	public static Uri getTaggedInterestListUri(int previewId) {
		return ContentUris.withAppendedId(TAGGED_INTEREST_LIST_URI, previewId);
	}

	public static Uri getMessageListUri(int previewId) {
		// Matches json/messages/#, which query turns into a message cursor for previewId.
		return ContentUris.withAppendedId(MESSAGE_LIST_URI, previewId);
	}

	// create cursor
	private Cursor createCardCursor(String filter) {
		ArrayList<CardJson> filteredCards = getFilteredCards(filter);
		return new CardCursor(filteredCards);
	}

	private Cursor createCardCursor(int id) {
		CardJson card = LanretraTable.CardTable.get(id);
		return new CardCursor(card);
	}

	/**
	 * The query string is tested by substring. excludeFollowed keeps only interests that are not
	 * joined, gathered in the list named remove, and onlyFollowed keeps only joined ones.
	 * excludeFollowed is checked first, so a query holding both behaves as excludeFollowed. Both
	 * branches build new lists, so the stored list is not changed.
	 */
	private Cursor createInterestCursor(String filter, String query) {
		ArrayList<InterestJson> filteredIntersts = getFilteredInterests(filter);
		if (query != null){
			if (query.contains("excludeFollowed")) {
				ArrayList<InterestJson> remove = new ArrayList<InterestJson>();
				for (InterestJson interest : filteredIntersts) {
					if (interest.joined == false) {
						remove.add(interest);
					}
				}
				return new InterestCursor(remove);
			} else if (query.contains("onlyFollowed")) {
				ArrayList<InterestJson> joined = new ArrayList<InterestJson>();
				for (InterestJson interest : filteredIntersts) {
					if (interest.joined) {
						joined.add(interest);
					}
				}
				return new InterestCursor(joined);
			}
		}
		return new InterestCursor(filteredIntersts);
	}

    private Cursor createCollectionListCursor(String filter, String query) {
        // Uses the same substring rules as createInterestCursor, applied to followed. Every branch
        // passes a fresh array from toArray, so later edits to the stored list do not reach this
        // cursor's array.
        ArrayList<CollectionJson> filteredCollection = getFilteredCollections(filter);
        if(query != null) {
            if(query.contains("excludeFollowed")) {
                ArrayList<CollectionJson> remove = new ArrayList<CollectionJson>();
                for (CollectionJson collection : filteredCollection) {
                    if (collection.followed == false) {
                        remove.add(collection);
                    }
                }
                return new CollectionCursor(remove.toArray(new CollectionJson[0]));
            } else if(query.contains("onlyFollowed")) {
                ArrayList<CollectionJson> joined = new ArrayList<CollectionJson>();
                for (CollectionJson collection : filteredCollection) {
                    if (collection.followed) {
                        joined.add(collection);
                    }
                }
                return new CollectionCursor(joined.toArray(new CollectionJson[0]));
            }
        }
        return new CollectionCursor(filteredCollection.toArray(new CollectionJson[0]));
    }

	private Cursor creatrInterestCursor(int id) {
		InterestJson interest = LanretraTable.InterestTable.get(id);
		return new InterestCursor(interest);
	}

	private Cursor createCommentCursor(int id) {
		// When the card has no list, this returns an empty CommentCursor rather than failing.
		List<CommentJson> arrayList = LanretraTable.CommentRecentTable.get(id);
		if(arrayList == null) {
			return new CommentCursor();
		} else {
			return new CommentCursor(arrayList);
		}
	}

    private Cursor createCommentLikeCursor(int id) {
        List<CommentJson> arrayList = LanretraTable.CommentLikeTable.get(id);
        if(arrayList == null) {
            return new CommentCursor();
        } else {
            return new CommentCursor(arrayList);
        }
    }

	private Cursor createMessageCursor(int previewId) {
		List<MessageJson> messageList = LanretraTable.MessageTable.get(previewId);
		if(messageList == null) {
			return new MessageCursor(new MessageJson[0]);
		} else {
			return new MessageCursor(messageList.toArray(new MessageJson[0]));
		}
	}

	private Cursor createKeywordCursor(Context context, String filter) {
		// Goes through getFilteredKeywords, so querying a keyword list also inserts or relabels
		// the popular head entry in the stored list.
		ArrayList<ExploreJson> filteredExploreCard = getFilteredKeywords(context, filter);
		return new ExploreCursor(filteredExploreCard.toArray(new ExploreJson[0]));
	}
}
