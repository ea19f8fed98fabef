/*
 * Error body whose error field is an array of strings; the first entry serves as the message, and
 * there is no title.
 */
package com.lanretra.application.json;

public class ErrorArrayJson extends ErrorJson{

    public String[] error;

    @Override
    public String getMessage() {
        if (error != null && error.length > 0) {
            return error[0];
        }

        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }
}
