// A stand-in for the app's API server: the step of the guided sign-up that the caller finished.
package com.lanretra.stub.api;

/**
 * PUT /api/me/sign_up_process?status stores the caller's finished sign-up step, which the auth
 * answer carries as finished_sign_up_step.
 */
class SignUpRoutes {

    static void register(ApiServer server) {
        server.on("PUT", "/api/me/sign_up_process", call -> {
            String status = call.param("status");
            if (status == null || status.isEmpty()) {
                throw ApiError.of(422, "Sign up", "The status is empty.");
            }
            call.me().signUpStep = status;
            return call.views().auth(call.me());
        });
    }
}
