/*
 * Part of the stand-in REST server (see StubServer): vendors, site inventory and workforce.
 */
package stubserver;

public final class VendorsApi {
    private VendorsApi() {}

    static void register(StubServer s) {
    }
}
