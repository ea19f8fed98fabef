/*
 * Base for server error bodies that expose a title and a message, with a helper that picks the
 * first subclass able to parse a JSON string.
 */
package com.lanretra.application.json;

import com.google.gson.Gson;

public abstract class ErrorJson {

    /**
     * Tries each class in order and returns the first Gson parse that does not throw. A null
     * argument, no classes, or every attempt failing all yield an empty BaseErrorJson. For a body
     * whose error is an array, passing BaseErrorJson then ErrorArrayJson makes the first parse
     * fail on the string field and the second succeed.
     */
    public static ErrorJson parseError(String jsonString, Class<? extends ErrorJson>... classes) {
        if (classes == null) {
            return new BaseErrorJson();
        }

        for (Class<? extends ErrorJson> clazz : classes) {
            try {
                return (ErrorJson) new Gson().fromJson(jsonString, clazz);
            } catch (Exception e) {
                // try the next error class
            }
        }

        return new BaseErrorJson();

    }

    public abstract String getTitle();
    public abstract String getMessage();

}
