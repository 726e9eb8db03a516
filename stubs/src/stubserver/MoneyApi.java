/*
 * Part of the stand-in REST server (see StubServer): ledger, categories, client payments and the company account.
 */
package stubserver;

public final class MoneyApi {
    private MoneyApi() {}

    static void register(StubServer s) {
    }
}
