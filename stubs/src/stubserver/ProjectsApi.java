/*
 * Part of the stand-in REST server (see StubServer): projects, lifecycle, settlement and agreements.
 */
package stubserver;

public final class ProjectsApi {
    private ProjectsApi() {}

    static void register(StubServer s) {
    }
}
