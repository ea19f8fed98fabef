/*
 * Builds a POST request that reports a card. The fields of ReportedCardJson are added through the
 * URL builder as a "reported_post" parameter, and the response is handled as an untyped Object.
 * The caller's handler is passed on unchanged.
 */
package com.lanretra.application.card.report;

import android.content.Context;

import com.android.volley.Request;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.json.ReportedCardJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.LanretraAPISimpleRequest;

/**
 * 해당 카드를 신고한다.
 *
 */
public class ReportCardRequest extends LanretraAPISimpleRequest {

    private ReportCardRequest(final String url, final APIResponseHandler<Object> handler) {
        super(Request.Method.POST, url, handler);
    }

    public static ReportCardRequest newRequest(final Context context, final ReportedCardJson json, final APIResponseHandler<Object> handler) {
        final APIURLBuilder builder = new APIURLBuilder(context);
        builder.path("/api/report_cards/report");
        // The map is attached through APIURLBuilder, so it becomes part of the URL string passed
        // to the request.
        builder.appendParam("reported_post", json.toMap());
        return new ReportCardRequest(builder.toString(), handler);
    }

}
