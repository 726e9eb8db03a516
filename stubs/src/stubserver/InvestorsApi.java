/*
 * Part of the stand-in REST server (see StubServer): investors and companies.
 */
package stubserver;

public final class InvestorsApi {
    private InvestorsApi() {}

    static void register(StubServer s) {
    }
}
