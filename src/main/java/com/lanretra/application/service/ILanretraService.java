/*
 * Declares how requests are submitted and cancelled, shared by the direct service and the offline
 * pending proxy, plus string constants naming sign-up steps.
 */
package com.lanretra.application.service;

import com.android.volley.Request;

public interface ILanretraService {

    static final String SIGN_UP_STEP_SIGN_UP_MENU = "sign_up_menu";
    static final String SIGN_UP_STEP_JOIN_INTERESTS = "join_parties";
    static final String SIGN_UP_STEP_FOLLOW_COLLECTIONS = "follow_collections";
    static final String SIGN_UP_STEP_DONE = "done";


    /**
     * Matches requests by the tag they carry.
     */
    public void cancelRequest(Object tag);

    public void request(Request request);

    public void request(Request request, boolean shouldRetry);

    public void requestToHomeQueue(Request request);

}
