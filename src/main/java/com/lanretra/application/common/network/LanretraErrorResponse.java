/*
 * Turns the body of a failed network response into a title and message. It decodes the bytes with
 * the charset named in the response headers, then hands the text to ErrorJson.parseError along
 * with the two error shapes it may take.
 */
package com.lanretra.application.common.network;

import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;
import com.lanretra.application.json.BaseErrorJson;
import com.lanretra.application.json.ErrorArrayJson;
import com.lanretra.application.json.ErrorJson;

public class LanretraErrorResponse {
    private String mMessage;
    private String mTitle;

    private LanretraErrorResponse() {

    }

    private LanretraErrorResponse(ErrorJson json) {
        mTitle = json.getTitle();
        mMessage = json.getMessage();
    }

    public static LanretraErrorResponse parse(NetworkResponse response) {
        try {
            ErrorJson errorJson = ErrorJson.parseError(
                    new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers)),
                    BaseErrorJson.class,
                    ErrorArrayJson.class
            );
            return new LanretraErrorResponse(errorJson);
        } catch (Exception e) {
            return new LanretraErrorResponse();
        }
    }

    public String getMessage() {
        return mMessage;
    }

    public String getTitle() {
        return mTitle;
    }
}
