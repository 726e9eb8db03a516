/*
 * Part of the stand-in REST server (see StubServer): ledger, categories, client payments and the
 * company account.
 */
package stubserver;

public final class MoneyApi {
    private MoneyApi() {}

    static void register(StubServer s) {
        Store store = s.store;
        s.on("GET", "api/v1/expense-heads", req -> StubServer.Reply.ok(null, Store.array(store.table("expense_heads"))));
    }
}
