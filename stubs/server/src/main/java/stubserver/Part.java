/*
 * Part of the stand-in for the app's backend (see StubServer): an uploaded multipart file.
 */
package stubserver;

/** An uploaded multipart file. */
final class Part {
    String name, fileName, type;
    byte[] bytes;
}
