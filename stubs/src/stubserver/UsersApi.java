/*
 * Part of the stand-in REST server (see StubServer): users and activity logs.
 */
package stubserver;

public final class UsersApi {
    private UsersApi() {}

    static void register(StubServer s) {
    }
}
