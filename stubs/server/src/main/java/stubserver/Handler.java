/*
 * Part of the stand-in for the app's backend (see StubServer): one HTTP route.
 */
package stubserver;

/** One route of the server. */
interface Handler {
    Object handle(Req r) throws Exception;
}
