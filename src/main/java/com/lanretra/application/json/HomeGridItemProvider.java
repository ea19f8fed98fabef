/*
 * Read-only view that home grid entries expose: an id, a localized title, a cover url and an
 * unread count.
 */
package com.lanretra.application.json;

public interface HomeGridItemProvider {
    public int getId();
    public String getTitleInLanguage();
    public String getCoverUrl();
    public int getUnreadCount();
}
