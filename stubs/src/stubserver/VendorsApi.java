/*
 * Part of the stand-in REST server (see StubServer): vendors, site inventory and workforce.
 */
package stubserver;

public final class VendorsApi {
    private VendorsApi() {}

    static void register(StubServer s) {
    }

    /** What is owed to vendors, for one project or (null) all: used by the dashboard. */
    public static double dues(Store store, Integer projectId) {
        return 0;
    }
}
