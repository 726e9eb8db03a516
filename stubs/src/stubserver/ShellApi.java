/*
 * Part of the stand-in REST server (see StubServer): main shell, dashboard and app updates.
 */
package stubserver;

public final class ShellApi {
    private ShellApi() {}

    static void register(StubServer s) {
    }
}
