package com.lanretra.application.events.user;

/**
 * Posted after the signed-in user's data was saved again.
 */
public class UpdateAuthEvent {
}
