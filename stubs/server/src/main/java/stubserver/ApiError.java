/*
 * Part of the stand-in for the app's backend (see StubServer): the error a handler throws to answer
 * with a status in the envelope.
 */
package stubserver;

/** Thrown by a handler: the envelope carries this status and message (HTTP status stays 200). */
final class ApiError extends RuntimeException {
    final int status;
    final Object data;

    ApiError(int status, String message) {
        this(status, message, null);
    }

    ApiError(int status, String message, Object data) {
        super(message);
        this.status = status;
        this.data = data;
    }
}
