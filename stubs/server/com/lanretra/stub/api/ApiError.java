// A stand-in for the app's API server: an error answer, with the status and JSON the app's callers check.
package com.lanretra.stub.api;

/**
 * Thrown by a route to answer with an error status. {@link #of} gives the body BaseErrorJson reads
 * (error_summary, error); {@link #list} gives the array form that AuthJson.error and
 * ErrorArrayJson read.
 */
public class ApiError extends RuntimeException {
    public final int status;
    public final Object body;

    public ApiError(int status, Object body) {
        super(String.valueOf(body));
        this.status = status;
        this.body = body;
    }

    public static ApiError of(int status, String summary, String message) {
        return new ApiError(status, Views.obj("error_summary", summary, "error", message));
    }

    public static ApiError list(int status, String... messages) {
        return new ApiError(status, Views.obj("error", messages));
    }

    public static ApiError notFound(String what) {
        return of(404, "Not found", what + " was not found.");
    }

    public static ApiError forbidden(String message) {
        return of(403, "Not allowed", message);
    }
}
