/*
 * Empty event class with no fields, so its type alone carries the message.
 */
package com.lanretra.application.events.activity_events;

public class LanretraFragmentManagerPopBackStackEvent {
}
