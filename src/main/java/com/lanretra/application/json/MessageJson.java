/*
 * Models a message with two ids, a user id, text and creation time; ordering uses id, and equality
 * uses both ids.
 */
package com.lanretra.application.json;

public class MessageJson implements Comparable {

    public static final int SENDER_MESSAGE_ID = -1;

    public int id;
    public int message_id;
    public int user_id;
    public String content;
    public String created_at;

    /**
     * Ascending by id, for example 3 before 8; a non-MessageJson argument compares as equal.
     */
    @Override
    public int compareTo(Object another) {
        if (!(another instanceof MessageJson)) {
            return 0;
        }

        return this.id - ((MessageJson)another).id;
    }

    /**
     * Equal only when id and message_id both match, so the same id under another message_id is a
     * different message.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof MessageJson)) {
            return false;
        }

        MessageJson otherMessageJson = (MessageJson)o;
        if (this.id == otherMessageJson.id) {
            if (this.message_id == otherMessageJson.message_id) {
                return true;
            }
        }

        return false;
    }
}
