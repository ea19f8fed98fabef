/*
 * Mutable user id and hide flag that getArgs writes into a new Bundle under user_id and hide; it
 * does not extend the fragment request base.
 */
package com.lanretra.application.events.activity_events;

import android.os.Bundle;

import com.lanretra.application.events.common.IGetArgs;

public class ShowHideUserDialogEvent implements IGetArgs{
	public int userId;
	public boolean isHide;

	public ShowHideUserDialogEvent(int userId, boolean isHide){
        this.userId = userId;
        this.isHide = isHide;
	}

    @Override
    public Bundle getArgs() {
        Bundle args = new Bundle();
        args.putInt("user_id", userId);
        args.putBoolean("hide", isHide);
        return args;
    }
}
