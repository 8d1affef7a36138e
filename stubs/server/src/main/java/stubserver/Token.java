/*
 * Part of the stand-in for the app's backend (see StubServer): a sign-in session (token and refresh
 * token) on one device.
 */
package stubserver;

final class Token {
    final String token = Accounts.random(), refresh = Accounts.random(), userId, deviceId;
    boolean kicked, refreshed;

    Token(String userId, String deviceId) {
        this.userId = userId;
        this.deviceId = deviceId;
    }
}
