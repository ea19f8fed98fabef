/*
 * Holds one notification setting as returned by the preferences endpoint: a key, its on/off value
 * and the label shown to the user. The copy constructor lets a caller keep a snapshot that later
 * edits to the source leave untouched.
 */
package com.lanretra.application.setting.notification;

public class NotificationPreferenceJson {
    public String key;
    public boolean value;
    public String display_name;

    public NotificationPreferenceJson(NotificationPreferenceJson preference) {
        this.key = preference.key;
        this.value = preference.value;
        this.display_name = preference.display_name;
    }

    public NotificationPreferenceJson(String key, boolean value, String displayName) {
        this.key = key;
        this.value = value;
        this.display_name = displayName;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || (!(o instanceof NotificationPreferenceJson))) {
            return super.equals(o);
        }

        NotificationPreferenceJson other = (NotificationPreferenceJson) o;
        // All three fields must match; any other type falls back to Object's identity check.
        if (!key.equals(other.key) || value != other.value || !display_name.equals(other.display_name)) {
            return false;
        }
        return true;
    }

}
