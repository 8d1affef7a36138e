/*
 * Part of the stand-in for the app's backend (see StubServer): a response body sent as it is (file
 * downloads).
 */
package stubserver;

/** A body that is sent as it is (file downloads) instead of in the envelope. */
final class Raw {
    final byte[] bytes;
    final String type;

    Raw(byte[] bytes, String type) {
        this.bytes = bytes;
        this.type = type;
    }
}
