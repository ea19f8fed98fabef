/*
 * Decides whether the current user may add a card, delete a comment or edit a card. Admins, per
 * LanretraInstanceData.isAdmin, pass the delete and edit checks. Other users are matched against
 * the card owner's id or the comment's username from LanretraProvider. A NullPointerException
 * while reading the card, comment or current user is caught and counted as a denial.
 */
package com.lanretra.application.common;

import android.content.Context;

import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.json.CardJson;
import com.lanretra.application.json.CommentJson;

public final class LanretraAbility {
    private LanretraAbility() {
        // Prevent instantiation
    }

    /**
     * Returns true for every caller; no user or context is checked.
     */
    public static boolean canAddCard() {
        return true;
    }

    /**
     * A non-admin may delete when they own the card, or else when the comment's username equals
     * theirs ignoring case, so "Ann" matches "ann". The owner test runs first, so a missing
     * comment does not block the card owner.
     */
    public static boolean canDeleteComment(final Context context, final int cardId, final int commentId) {
        boolean userCanDelete = false;

        if (isAdmin(context)) {
            userCanDelete = true;
        } else {
            CardJson card = LanretraProvider.getCard(cardId);
            CommentJson comment = LanretraProvider.getComment(cardId, commentId);

            try {
                int userId = LanretraInstanceData.getCurrentUserID(context);
                String userName = LanretraInstanceData.getCurrentUsername(context);

                if (card.user_id == userId) {
                    userCanDelete = true;
                } else if (comment.username.equalsIgnoreCase(userName)) {
                    userCanDelete = true;
                }
            } catch (NullPointerException e) {
                userCanDelete = false;
            }
        }

        return userCanDelete;
    }

    public static boolean canEditCard(final Context context, final int cardId) {
        // Starts true so admins skip the card lookup entirely.
        boolean canEdit = true;

        if (!isAdmin(context)) {
            CardJson card = LanretraProvider.getCard(cardId);

            try {
                if (card.user_id != LanretraInstanceData.getCurrentUserID(context)) {
                    canEdit = false;
                }
            } catch (NullPointerException e) {
                // card or current user data is missing
                canEdit = false;
            }
        }

        return canEdit;
    }

    private static boolean isAdmin(final Context context) {
        return LanretraInstanceData.isAdmin(context);
    }
}
