/*
 * Keeps static in-memory tables of JSON model objects: cards, interests, collections, keywords,
 * comments, messages and users, plus filtered lists keyed by string. The list-valued containers
 * create and store an empty list when a key is missing, so lookups never return null. Users are
 * kept in a TreeMap whose keys match by id or by case-insensitive username, and the keyword table
 * starts with a single "Popular" entry under id 0.
 */
package com.lanretra.application.data_provider;

import android.util.SparseArray;

import com.lanretra.application.json.CardJson;
import com.lanretra.application.json.CollectionJson;
import com.lanretra.application.json.CommentJson;
import com.lanretra.application.json.ExploreJson;
import com.lanretra.application.json.InterestJson;
import com.lanretra.application.json.MessageJson;
import com.lanretra.application.json.UserJson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

class LanretraTable {
	/**
	 * get inserts an empty list on a miss, so every lookup returns a non-null list the caller can
	 * add to in place, and a plain read also adds the key to the array.
	 */
	static class ListSparseArray<T> extends SparseArray<List<T>> {
		@Override
		public List<T> get(int key) {
			List<T> list = super.get(key);
			if (list == null) {
				list = new ArrayList<T>();
				put(key, list);
			}
			return list;
		}
	}

	/**
	 * Same auto-create behaviour as ListSparseArray for String keys: get on a missing key stores
	 * and returns a new empty ComparableArrayList.
	 */
	static class LanretraListMap<V> extends TreeMap<String, ComparableArrayList<V>> {
		@Override
		public ComparableArrayList<V> get(Object key) {
			ComparableArrayList<V> list = super.get(key);
			if (list == null) {
				list = new ComparableArrayList<V>();
				// The key is cast to String, so get with a non-String key throws
				// ClassCastException instead of returning null.
				put((String)key, list);
			}
			return list;
		}
	}
	/**
	 * Orders lists by a random double drawn when each list is created, not by their contents; the
	 * order between two lists is fixed for their lifetime but unrelated to what they hold.
	 */
	static class ComparableArrayList<E> extends ArrayList<E> implements Comparable<ComparableArrayList<E>> {
		private static final Random sRandom = new Random();
		private final double serial = sRandom.nextDouble();

		@Override
		public int compareTo(ComparableArrayList<E> another) {
			// A null argument sorts after this list.
			if (another == null) return -1;
			return Double.compare(this.serial, another.serial);
		}
	}
	/**
	 * Key for UserTable, built from an id, a username or both from a UserJson; a key made from
	 * only one of them leaves the other as 0 or null.
	 */
	public static class UserKey implements Comparable<UserKey> {
		private int id;
		private String username;
		public UserKey(int id) {
			this.id = id;
		}
		public UserKey(String username) {
			this.username = username;
		}
		public UserKey(UserJson user) {
			this.username = user.username;
			this.id = user.id;
		}
		/**
		 * Equal keys give 0; if either username is null the keys are ordered by id difference
		 * (hashCode is the id); otherwise by username ignoring case.
		 */
		@Override
		public int compareTo(UserKey another) {
			if (equals(another)) return 0;
			if (this.username == null || another.username == null)
				return hashCode() - another.hashCode();
			return this.username.compareToIgnoreCase(another.username);
		}
		/**
		 * Two keys match when their ids are equal or when this key's non-null username equals the
		 * other's ignoring case, so key 7 matches a UserJson-built key with id 7 whatever its
		 * username.
		 */
		@Override
		public boolean equals(Object o) {
			if (o == null) return false;
			if (!o.getClass().equals(getClass()))
				return false;
			UserKey another = (UserKey)o;
			if (this.id == another.id)
				return true;
			if (username != null && username.equalsIgnoreCase(another.username))
				return true;
			return false;
		}
		/**
		 * The id alone, so keys that are equal only by username can have different hash codes.
		 */
		@Override
		public int hashCode() {
			return id;
		}
	}
	private static final String TAG = "LanretraTable";

	static final SparseArray<CardJson> CardTable = new SparseArray<CardJson>();

	static final SparseArray<InterestJson> InterestTable = new SparseArray<InterestJson>();

	static final SparseArray<CollectionJson> CollectionTable = new SparseArray<CollectionJson>();

	static final SparseArray<ExploreJson> KeywordTable = new SparseArray<ExploreJson>();

	/**
	 * Comment and message tables are ListSparseArray instances, so get(id) always yields a list,
	 * even for an id never stored.
	 */
	static final SparseArray<List<CommentJson>> CommentRecentTable = new ListSparseArray<CommentJson>();

	static final SparseArray<List<CommentJson>> CommentLikeTable = new ListSparseArray<CommentJson>();

	static final SparseArray<List<MessageJson>> MessageTable = new ListSparseArray<MessageJson>();

	/**
	 * TreeMap lookups use UserKey.compareTo, not hashCode.
	 */
	static final Map<UserKey, UserJson> UserTable = new TreeMap<LanretraTable.UserKey, UserJson>();

	/**
	 * Filtered maps are LanretraListMap instances, so get on any string key returns a list,
	 * creating it if needed.
	 */
	static final Map<String, ComparableArrayList<ExploreJson>> FilteredKeywords = new LanretraListMap<ExploreJson>();

	static final Map<String, ComparableArrayList<CollectionJson>> FilteredCollections = new LanretraListMap<CollectionJson>();

	static final Map<String,ComparableArrayList< InterestJson>> FilteredInterests = new LanretraListMap<InterestJson>();

	static final Map<String, ComparableArrayList<CardJson>> FilteredCards = new LanretraListMap<CardJson>();

	static {
		// Seeds the keyword table with the "Popular" entry, id 0 and weight 0, when the class
		// loads.
		ExploreJson popular = new ExploreJson();
		popular.id = 0;
		popular.name = "Popular";
		popular.weight = 0;
		KeywordTable.put(0, popular);
	}
}
