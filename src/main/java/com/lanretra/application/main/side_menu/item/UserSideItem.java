/*
 * Side menu entry for a user: the title holds the display name, and the username and numeric id
 * are kept beside it.
 */
package com.lanretra.application.main.side_menu.item;

public class UserSideItem extends SideItem {

    private int mUserId = 0;
    private String mUsername = null;

    public UserSideItem(String name, String username, int userId) {
        super(name);
        mUserId = userId;
        mUsername = username;
    }

    public int getUserId() {
        return mUserId;
    }

    public String getUsername() {
        return mUsername;
    }

}
