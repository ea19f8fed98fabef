/*
 * Holds one message-thread preview as parsed from JSON and derives sorted, filtered views of it.
 * The timestamp strings are parsed lazily into three Time caches, and each parse is redone only
 * when its string's hash changes. compareTo and getUpdateTime read those caches to order previews
 * newest first. updateUsersList rebuilds three user lists from the receivers and users arrays.
 * Setting myId before that rebuild lets the "other users" list leave out the viewer.
 */
package com.lanretra.application.json;

import com.lanretra.framework.FormatHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessagePreviewJson implements Comparable<MessagePreviewJson> {

  public static final int INVALID_ID = Integer.MIN_VALUE;

  /**
   * Caches the epoch value that FormatHelper.getTime parses from a timestamp string, keyed by the
   * string's hashCode. isValid is false while no string is stored, so a null timestamp is handed
   * to update again on every check.
   */
  private static class Time {
    public String timeString;
    public int timeCache;
    public long timeLong;

    public boolean isValid(String newTimeString) {
      // A change is detected only when the new string's hash differs from the one stored at the
      // last update.
      return timeString != null && timeCache == newTimeString.hashCode();
    }

    public void update(String newTimeString) {
      timeString = newTimeString;
      if (timeString != null) {
        timeLong = FormatHelper.getTime(timeString);
        timeCache = newTimeString.hashCode();
      } else {
        // A missing timestamp becomes 0, which compareTo and isNewMessage then compare like any
        // other value.
        timeLong = 0;
        timeCache = 0;
      }
    }
  }

  public int id;
  public MessageUserJson[] receivers;
  public MessageUserJson[] users;
  public int unread_count;
  public String content;
  public String latest_content;
  public MessageUserJson sender;
  public String created_at;
  public String updated_at;
  public String last_checked_at;

  /**
   * Refreshed by updateTimeIfNeeded before any read, so each direct assignment to updated_at,
   * created_at or last_checked_at is picked up.
   */
  private Time mUpdateTime = new Time();
  private Time mCreatedTime = new Time();
  private Time mLastCheckedTime = new Time();

  /**
   * Rebuilt in place by updateUsersList, and the getters return these same objects. A list a
   * caller holds is cleared and refilled on the next refresh.
   */
  private List<MessageUserJson> mAllUsers = new ArrayList<MessageUserJson>();
  private List<MessageUserJson> mCurrentUsers = new ArrayList<MessageUserJson>();
  private List<MessageUserJson> mCurrentOtherUsers = new ArrayList<MessageUserJson>();

  /**
   * While still unset, updateOtherUsers drops only a user whose id is Integer.MIN_VALUE.
   */
  private int myId = INVALID_ID;

  /**
   * Clamps a long difference to -1, 0 or 1 so it can be returned as an int comparison result.
   * Casting the difference directly could truncate it, for example 4294967296L cast to int is 0.
   */
  private int getNormalizedInt(long num) {
    if (num > 0) {
      return 1;
    }
    if (num < 0) {
      return -1;
    }
    return 0;
  }

  private void updateAllUsers() {
    mAllUsers.clear();
    if (receivers != null) {
      Collections.addAll(mAllUsers, receivers);
    }
  }

  private void updateCurrentUsers() {
    mCurrentUsers.clear();
    if (users != null) {
      Collections.addAll(mCurrentUsers, users);
    }
  }

  /**
   * Copies the current users, then removes the first one whose id equals myId. The break right
   * after the removal is needed, because stepping the for-each again over the changed ArrayList
   * would throw ConcurrentModificationException.
   */
  private void updateOtherUsers() {
    mCurrentOtherUsers.clear();
    mCurrentOtherUsers.addAll(mCurrentUsers);
    for (MessageUserJson user : mCurrentOtherUsers) {
      if (user.id == myId) {
        mCurrentOtherUsers.remove(user);
        break;
      }
    }
  }

  private void updateTimeIfNeeded() {
    if (!mUpdateTime.isValid(updated_at)) {
      mUpdateTime.update(updated_at);
    }
    if (!mCreatedTime.isValid(created_at)) {
      mCreatedTime.update(created_at);
    }
    if (!mLastCheckedTime.isValid(last_checked_at)) {
      mLastCheckedTime.update(last_checked_at);
    }
  }

  /**
   * Sort by Date in descending order
   */
  @Override
  public int compareTo(MessagePreviewJson another) {
    // Both sides are refreshed because either one's timestamp strings may have been reassigned
    // since they were last parsed.
    updateTimeIfNeeded();
    another.updateTimeIfNeeded();
    // Descending by update time: with this=1000 and another=2000 the difference is 1000, which
    // normalizes to 1, so this sorts after the newer preview.
    return getNormalizedInt(another.getUpdateTime() - mUpdateTime.timeLong);
  }

  @Override
  public boolean equals(Object another) {
    if (another == null) {
      return false;
    }
    if (another == this) {
      return true;
    }
    // Since hashCode returns id, two previews are equal exactly when their ids match.
    if (another instanceof MessagePreviewJson) {
      return hashCode() == another.hashCode();
    }
    return false;
  }

  public List<MessageUserJson> getAllUsers() {
    updateUsersList();
    return mAllUsers;
  }

  public List<MessageUserJson> getCurrentOtherUsers() {
    updateUsersList();
    return mCurrentOtherUsers;
  }

  public List<MessageUserJson> getCurrentUsers() {
    updateUsersList();
    return mCurrentUsers;
  }

  /**
   * Does not refresh, so it reflects the last updateUsersList call and is 0 before the first one.
   */
  public int getCurrentUsersCount() {
    return mCurrentUsers.size();
  }

  public long getUpdateTime() {
    updateTimeIfNeeded();
    return mUpdateTime.timeLong;
  }

  @Override
  public int hashCode() {
    return id;
  }

  public boolean isNewMessage() {
    updateTimeIfNeeded();
    // A message counts as new when the last check time equals the creation time. When both strings
    // are null, both values are 0 and it returns true.
    return mLastCheckedTime.timeLong == mCreatedTime.timeLong;
  }

  public void setMyId(int id) {
    myId = id;
  }

  /**
   * Builds a single message from the preview. Its own id is -1, message_id carries this thread's
   * id, and sender must be set.
   */
  public MessageJson toMessageJson() {
    MessageJson json = new MessageJson();
    json.id = -1;
    json.content = content;
    json.created_at = created_at;
    json.message_id = id;
    json.user_id = sender.id;
    return json;
  }

  /**
   * Order matters: updateOtherUsers copies mCurrentUsers, so it must run after updateCurrentUsers.
   */
  public void updateUsersList() {
    updateAllUsers();
    updateCurrentUsers();
    updateOtherUsers();
  }

}
