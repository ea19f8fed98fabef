/*
 * Builds a GET request for the list of reasons a user can give when reporting a card and parses
 * the response as a ReportReasonJson array. The caller's handler receives the parsed array.
 */
package com.lanretra.application.card.report;

import android.content.Context;

import com.android.volley.Request;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.json.ReportReasonJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

/**
 * 사용자가 해당 글을 신고하기 위한 사유(이유) 목록
 *
 */
public class ReportReasonRequest extends DefaultAPIRequest<ReportReasonJson[]> {

    private ReportReasonRequest(final String url, final APIResponseHandler<ReportReasonJson[]> handler) {
        // The array class token makes the response parse as a JSON array of reasons rather than a
        // single object.
        super(Request.Method.GET, url, ReportReasonJson[].class, handler);
    }

    public static ReportReasonRequest newRequest(final Context context, final APIResponseHandler<ReportReasonJson[]> handler) {
        final APIURLBuilder builder = new APIURLBuilder(context);
        builder.path("/api/report_cards/report_reasons");
        return new ReportReasonRequest(builder.toString(), handler);
    }

}
