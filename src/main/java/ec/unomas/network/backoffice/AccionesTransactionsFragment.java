/*
 * Reuses the wallet movements list for acciones, changing only the endpoint path, the currency
 * code and the field where the instance records itself.
 */
package ec.unomas.network.backoffice;

import ec.unomas.network.wallets.TransactionsUsdtFragment;

/**
 * Movements of the user's acciones (WNR), shown in AccionesActivity under the balance. The same
 * list as the wallet movements, from acciones/transactions.
 */
public class AccionesTransactionsFragment extends TransactionsUsdtFragment {

    public AccionesTransactionsFragment() {
        // These inherited fields pick what is listed: the acciones endpoint instead of the wallet
        // one, shown in the WNR currency.
        path = "acciones/transactions";
        moneda = "WNR";
    }

    @Override
    protected void register() {
        // Stores this instance on the shared application object so other screens can reach the
        // acciones list.
        unomas.accionesTransactionsFragment = this;
    }
}
