/*
 * Fieldless marker type; an instance carries meaning only through its class.
 */
package com.lanretra.application.events.activity_events;

public class BackPressedWithPropagationToFragmentEvent {

    public BackPressedWithPropagationToFragmentEvent(){
    }
}
