/*
 * Error body with summary, short and full message fields, mapped onto the ErrorJson title and
 * message.
 */
package com.lanretra.application.json;

import android.text.TextUtils;

public class BaseErrorJson extends ErrorJson{

    public String error_summary;
    public String error;
    public String error_full_message;

    /**
     * Prefers the full message when it is non-null and non-empty; otherwise it falls back to
     * error, which may itself be null.
     */
    @Override
    public String getMessage() {
        if (!TextUtils.isEmpty(error_full_message)) {
            return error_full_message;
        }

        return error;
    }

    @Override
    public String getTitle() {
        return error_summary;
    }
}
