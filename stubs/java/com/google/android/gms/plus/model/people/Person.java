// Stand-in for Google Play services' com.google.android.gms.plus.model.people.Person (not served by any registry).
package com.google.android.gms.plus.model.people;

/**
 * A Google+ profile.
 */
public interface Person {
    String getId();

    String getDisplayName();
}
