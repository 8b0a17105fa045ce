/*
 * Reuses the paged movements list with the fiat endpoint and a USD label, and registers itself in
 * the application's transactionsMultichainFragment slot.
 */
package ec.unomas.network.wallets;

/**
 * Movements of the FIAT wallet; same list as the USDT one from another path.
 */
public class TransactionsMultichainFragment extends TransactionsUsdtFragment {

    public TransactionsMultichainFragment() {
        path = "wallet/fiat/transactions";
        moneda = "USD";
    }

    @Override
    protected void register() {
        unomas.transactionsMultichainFragment = this;
    }
}
