/*
 * Empty class with no data, so receivers act on its type alone.
 */
package com.lanretra.application.events.friends;

public class InviteFacebookFriendEvent {
}
