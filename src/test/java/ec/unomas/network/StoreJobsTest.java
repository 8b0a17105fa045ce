/*
 * Exercises the store, cart, orders, plans, wallets, investments, bank transfers, acciones and
 * card payment screens, each opened from the drawer or from the screen that starts it, and checks
 * both the texts shown and the backend rows. The static main holds the MainActivity last launched
 * by drawer; storeTotal and openOrder read it, so drawer must run first in a test. Helpers row,
 * count, child and text read lists, child fragments and views, while sendVoucher and chooseItem
 * answer the dialog flows used for uploads and conversions.
 */
package ec.unomas.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import backend.Backend;

import ec.unomas.network.backoffice.AccionesActivity;
import ec.unomas.network.backoffice.AccionesTransactionsFragment;
import ec.unomas.network.banks.TransferenciasActivity;
import ec.unomas.network.banks.TransferenciasBancariasFragment;
import ec.unomas.network.dialogs.AddVoucherFragment;
import ec.unomas.network.dialogs.ItemPopupFragment;
import ec.unomas.network.fragments.MyDomainsFragment;
import ec.unomas.network.fragments.MyInvestmentsFragment;
import ec.unomas.network.fragments.OrdersFragment;
import ec.unomas.network.fragments.StoreFragment;
import ec.unomas.network.fragments.SuscriptionsFragment;
import ec.unomas.network.investments.GananciasFragment;
import ec.unomas.network.investments.InvestActivity;
import ec.unomas.network.investments.InvestmentActivity;
import ec.unomas.network.models.Image;
import ec.unomas.network.orders.OrdersActivity;
import ec.unomas.network.store.ShoppingCartActivity;
import ec.unomas.network.store.StoreGridFragment;
import ec.unomas.network.utils.RecyclerFragment;
import ec.unomas.network.wallets.TransactionsMultichainFragment;
import ec.unomas.network.wallets.TransactionsUsdtFragment;
import ec.unomas.network.wallets.WalletMultichainFragment;
import ec.unomas.network.wallets.WalletUsdtFragment;

/** The store and finance jobs, each from the drawer or the screen that starts it, against the stand-in. */
public class StoreJobsTest extends AppTest {
    /**
     * Reassigned by every drawer call, so helpers reading it act on the activity launched last.
     */
    static MainActivity main;

    /** Each test starts from the seed data (the backend runs once per class). */
    @Before
    public void resetServer() throws Exception {
        reset();
    }

    /** Puts the seed data back into the running stand-in and signs in. */
    static void reset() throws Exception {
        // Reseeding comes first, so signIn runs against the seeded users.
        reseed();
        signIn("patrocinador");
    }

    @Test
    public void storeGridShowsPricesAndAddsToCartWithTheStepper() throws Exception {
        // storeGrid waits for the three seeded items; the café row shows a discounted price of
        // 10.08, the list price 11.20 and 5.00 points.
        StoreGridFragment grid = storeGrid();
        View cafe = row(grid, "Café orgánico 500 g");
        assertEquals("10.08 USD", text(cafe, R.id.desc_price));
        assertEquals("11.20 USD", text(cafe, R.id.price));
        assertEquals("5.00 PTS", text(cafe, R.id.puntos));
        View miel = row(grid, "Miel de abeja 250 g");
        // The honey item has no list price or points, so both views are gone.
        assertEquals(View.GONE, miel.findViewById(R.id.price).getVisibility());
        assertEquals(View.GONE, miel.findViewById(R.id.puntos).getVisibility());

        // The stepper starts at 1: two more and one less give 1 → 2 → 3 → 2, and adding puts 2 ×
        // 10.08 = 20.16 into the store total.
        cafe.findViewById(R.id.more_btn).performClick();
        cafe.findViewById(R.id.more_btn).performClick();
        cafe.findViewById(R.id.less_btn).performClick();
        assertEquals("2", text(cafe, R.id.cantidad));
        cafe.findViewById(R.id.add_btn).performClick();
        assertEquals(str(R.string.added), ShadowToast.getTextOfLatestToast());
        assertEquals("20.16 USD", storeTotal());
    }

    @Test
    public void cartRemovesALineShowsDetailsAndSendsTheOrder() throws Exception {
        // Café goes in with quantity 2 (20.16) and honey with 1; the cart total of 28.16 leaves
        // 8.00 for honey, and the 10.00 points are café's alone, 2 × 5.00.
        StoreGridFragment grid = storeGrid();
        View cafe = row(grid, "Café orgánico 500 g");
        cafe.findViewById(R.id.more_btn).performClick();
        cafe.findViewById(R.id.add_btn).performClick();
        row(grid, "Miel de abeja 250 g").findViewById(R.id.add_btn).performClick();
        StoreFragment store = (StoreFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        store.getView().findViewById(R.id.save_btn).performClick();
        // start builds the cart from the intent the store's save button recorded.
        ShoppingCartActivity cart = (ShoppingCartActivity) start(ShoppingCartActivity.class, shadowOf(main).getNextStartedActivity());
        ListView lines = cart.findViewById(R.id.list_pedidos);
        assertTrue(waitFor(() -> lines.getAdapter() != null && lines.getAdapter().getCount() == 2));
        assertEquals("28.16 USD", text(cart, R.id.total_pagar));
        assertEquals("10.00 PTS", text(cart, R.id.puntos));

        View mielRow = lines.getAdapter().getView(1, null, lines);
        // A long click asks for confirmation; afterwards the cart and the store both show 20.16,
        // since both read the cart the application holds.
        mielRow.performLongClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(1, lines.getAdapter().getCount());
        assertEquals("20.16 USD", text(cart, R.id.total_pagar));
        assertEquals("20.16 USD", storeTotal());

        // Tapping a line shows ItemPopupFragment under the tag item_popup; its header is the
        // upper-cased name, and because it loads asynchronously the header is awaited.
        lines.getAdapter().getView(0, null, lines).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ItemPopupFragment popup = (ItemPopupFragment) cart.getSupportFragmentManager().findFragmentByTag("item_popup");
        assertTrue(waitFor(() -> text(popup.getView(), R.id.header_text).equals("CAFÉ ORGÁNICO 500 G")));
        assertEquals("Unomas Network", text(popup.getView(), R.id.name));
        assertEquals("10.08 USD", text(popup.getView(), R.id.desc_price));
        popup.dismiss();

        // The send dialog takes an observation with extra spaces; the stored order keeps it
        // trimmed, totals 20.16 and starts as NUEVO, and the next screen is that order's
        // OrdersActivity.
        cart.findViewById(R.id.send_btn).performClick();
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.observation)).setText("  Dejar en portería ");
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(waitFor(() -> str(R.string.sended).equals(ShadowToast.getTextOfLatestToast())));
        Intent next = shadowOf(cart).getNextStartedActivity();
        assertEquals(OrdersActivity.class.getName(), next.getComponent().getClassName());
        JSONObject order = backend.find("pedidos", "id", next.getStringExtra("order_id"));
        assertEquals("Dejar en portería", order.getString("observacion"));
        assertEquals(20.16, order.getDouble("importeTotal"), 0.001);
        assertEquals("NUEVO", order.getString("estado"));
        // After sending, the application's cart is empty and the store total reads 0.00.
        assertEquals(0, ((NETWORK) main.getApplication()).currentCartUnomas.size());
        assertEquals("0.00 USD", storeTotal());
    }

    @Test
    public void leavingTheStoreBeforeTheTaxRequestFailsIsQuiet() throws Exception {
        StoreGridFragment grid = storeGrid();
        // settle lets the first requests finish before the tax field is removed, so the explicit
        // loadTax calls from both fragments are the ones still pending when the store is left.
        settle();
        StoreFragment store = (StoreFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        backend.find("businesses", "account", "network").remove("tax");
        store.loadTax("network");
        grid.loadTax("network");
        leaveBeforeTheReply(store);
        assertFalse(store.isAdded() || grid.isAdded());
    }

    @Test
    public void itemDetailsClosedBeforeTheirRequestFailsLeaveTheCartStanding() throws Exception {
        // The cart holds café only; with its images removed, the details request for its line
        // meets a server failure.
        row(storeGrid(), "Café orgánico 500 g").findViewById(R.id.add_btn).performClick();
        main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.save_btn).performClick();
        ShoppingCartActivity cart = start(ShoppingCartActivity.class, shadowOf(main).getNextStartedActivity());
        ListView lines = cart.findViewById(R.id.list_pedidos);
        assertTrue(waitFor(() -> lines.getAdapter() != null && lines.getAdapter().getCount() == 1));
        backend.find("items", "name", "Café orgánico 500 g").remove("images"); // the server now fails on it
        synchronized (backend) { // the stand-in answers once the user has closed the details
            // commitNow removes the popup synchronously while the backend is still held, so the
            // failing reply can only arrive after the popup is gone; the cart must stay open.
            lines.getAdapter().getView(0, null, lines).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Fragment popup = cart.getSupportFragmentManager().findFragmentByTag("item_popup");
            cart.getSupportFragmentManager().beginTransaction().remove(popup).commitNow();
        }
        settle();
        assertFalse(cart.isFinishing());
    }

    @Test
    public void itemPhotosOpenInTheSlider() throws Exception {
        StoreGridFragment grid = storeGrid();
        // The photo tap starts SliderActivity with type item; the ViewPager is the slider view's
        // first child, with one page per image of the application's current item, and each image
        // is fetched from the s3 photos path.
        row(grid, "Café orgánico 500 g").findViewById(R.id.image).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("item", open.getStringExtra("type"));
        SliderActivity slider = start(SliderActivity.class, open);
        ViewPager pages = (ViewPager) ((ViewGroup) slider.findViewById(R.id.slider)).getChildAt(0);
        assertEquals(2, pages.getAdapter().getCount());
        assertTrue(Launcher.visibleTexts(slider.getWindow().getDecorView()).contains("Café orgánico 500 g"));
        for (Image image : ((NETWORK) slider.getApplication()).currentItem.getImages()) {
            assertTrue(download(str(R.string.s3) + "/photos/" + image.getFilename()).length > 0);
        }
    }

    @Test
    public void myOrdersShowStateOpenAndDeleteANewOne() throws Exception {
        OrdersFragment list = (OrdersFragment) drawer(R.id.nav_orders);
        assertTrue(waitFor(() -> count(list) == 2));
        // texts joins a row's visible texts with |, so "20.16 USD|ENTREGADO" checks that amount
        // and state sit next to each other.
        View paid = row(list, "Pedido PED-0001");
        assertTrue(texts(paid).contains("20.16 USD|ENTREGADO"));
        View nuevo = row(list, "Pedido PED-0002");
        assertTrue(texts(nuevo).contains("Unomas Network"));
        assertTrue(texts(nuevo).contains("16.00 USD|NUEVO"));

        // The new order opens with one detail line, a 16.00 total and the card payment button
        // shown.
        nuevo.findViewById(R.id.item).performClick();
        OrdersActivity order = start(OrdersActivity.class, shadowOf(main).getNextStartedActivity());
        assertTrue(waitFor(() -> text(order, R.id.description).equals("Pedido PED-0002")));
        assertEquals("16.00 USD", text(order, R.id.total));
        assertEquals(1, ((ListView) order.findViewById(R.id.list_detalles)).getAdapter().getCount());
        assertEquals(View.VISIBLE, order.findViewById(R.id.pay_cc_btn).getVisibility());

        // A long click on the delivered order opens no dialog, so the latest dialog stays the same
        // object; on the new order it asks to delete, and confirming removes id 2 from pedidos and
        // its row from the list.
        Dialog before = ShadowDialog.getLatestDialog();
        row(list, "Pedido PED-0001").findViewById(R.id.item).performLongClick();
        assertSame(before, ShadowDialog.getLatestDialog());
        row(list, "Pedido PED-0002").findViewById(R.id.item).performLongClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(waitFor(() -> count(list) == 1));
        assertEquals(str(R.string.deleted), ShadowToast.getTextOfLatestToast());
        assertNull(backend.find("pedidos", "id", "2"));
    }

    @Test
    public void planIsBoughtAndItsOrderOpens() throws Exception {
        SuscriptionsFragment list = (SuscriptionsFragment) drawer(R.id.nav_suscripciones);
        // Four plans load, and each activate button is enabled or not per plan.
        assertTrue(waitFor(() -> count(list) == 4));
        assertFalse(row(list, "Combo Básico").findViewById(R.id.activate_btn).isEnabled());
        assertTrue(row(list, "Combo Oro").findViewById(R.id.activate_btn).isEnabled());
        // Activating Renovación anual shows its 5.00 price; confirming closes the dialog and
        // starts the order screen for a new 5.00 order in state NUEVO.
        row(list, "Renovación anual").findViewById(R.id.activate_btn).performClick();
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("5.00 USD", text(ask.getCustomView(), R.id.precio));
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(waitFor(() -> !ask.isShowing()));
        OrdersActivity order = start(OrdersActivity.class, shadowOf(main).getNextStartedActivity());
        assertTrue(waitFor(() -> text(order, R.id.description).equals("Suscripción Renovación anual")));
        assertEquals("5.00 USD", text(order, R.id.total));
        assertEquals("NUEVO", text(order, R.id.estado));
    }

    @Test
    public void walletTabsShowBalancesAndMovementsAndTakeATopUpVoucher() throws Exception {
        Fragment wallet = drawer(R.id.nav_wallet);
        // The wallet tabs are child fragments that attach after the section, so child waits for
        // each one to have a view.
        WalletUsdtFragment usdt = child(wallet, WalletUsdtFragment.class);
        assertTrue(waitFor(() -> text(usdt.getView(), R.id.usdt).equals("120.00 USDT")));
        assertEquals("35.50 TRX", text(usdt.getView(), R.id.trx));
        TransactionsUsdtFragment usdtMoves = child(usdt, TransactionsUsdtFragment.class);
        assertTrue(waitFor(() -> count(usdtMoves) == 2));
        assertTrue(texts(row(usdtMoves, "PAGO")).contains("-30.00 USDT"));

        WalletMultichainFragment fiat = child(wallet, WalletMultichainFragment.class);
        // The fiat tab shows 250.00 USD and three movements, one of them a +320.00 USD FONDEO.
        assertTrue(waitFor(() -> text(fiat.getView(), R.id.saldo).equals("250.00 USD")));
        TransactionsMultichainFragment fiatMoves = child(fiat, TransactionsMultichainFragment.class);
        assertTrue(waitFor(() -> count(fiatMoves) == 3));
        assertTrue(texts(row(fiatMoves, "FONDEO")).contains("+320.00 USD"));

        // recargar_btn starts the voucher flow; the stored voucher is typed wallet and carries the
        // id of the chosen bank account.
        fiat.getView().findViewById(R.id.recargar_btn).performClick();
        sendVoucher(main, "Banco Guayaquil: 0012345678", "778899");
        assertTrue(waitFor(() -> str(R.string.sended).equals(ShadowToast.getTextOfLatestToast())));
        JSONObject voucher = backend.find("vouchers", "nro", "778899");
        assertEquals("wallet", voucher.getString("tipo"));
        assertEquals("2", voucher.getString("banco_id"));
    }

    @Test
    public void investmentsShowInactiveHoldingAndBuyUnits() throws Exception {
        MyInvestmentsFragment list = (MyInvestmentsFragment) drawer(R.id.nav_inversiones);
        assertTrue(waitFor(() -> count(list) == 3));
        // row is called first for its layout side effect, so getChildAt(2) then finds the third
        // laid-out row, whose image tap only shows the not-enabled toast.
        row(list, "40 " + str(R.string.of) + " 100");
        list.getRecyclerView().getChildAt(2).findViewById(R.id.image).performClick();
        assertEquals(str(R.string.investment_not_yeat_enable), ShadowToast.getTextOfLatestToast());

        // The 40 of 100 investment is held, three units, and opens InvestmentActivity; the 50 of
        // 50 one opens InvestActivity for buying.
        row(list, "40 " + str(R.string.of) + " 100").findViewById(R.id.image).performClick();
        InvestmentActivity held = start(InvestmentActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("3 " + str(R.string.adquiridos), text(held, R.id.adquirido));

        row(list, "50 " + str(R.string.of) + " 50").findViewById(R.id.image).performClick();
        InvestActivity invest = start(InvestActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("Hotel de playa", text(invest, R.id.name));
        ((EditText) invest.findViewById(R.id.cantidad)).setText("2");
        // Buying 2 units takes a voucher; availability drops 50 − 2 = 48, and after the section is
        // reopened the 48 of 50 row opens InvestmentActivity instead of the buy screen.
        invest.findViewById(R.id.buy_btn).performClick();
        sendVoucher(invest, "Banco Pichincha: 2100123456", "445566");
        assertTrue(waitFor(invest::isFinishing));
        assertEquals(str(R.string.sended), ShadowToast.getTextOfLatestToast());
        assertEquals(48, backend.find("inversiones", "id", "2").getInt("disponible"));
        drawer(R.id.nav_inversiones);
        MyInvestmentsFragment again = (MyInvestmentsFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(waitFor(() -> count(again) == 3));
        row(again, "48 " + str(R.string.of) + " 50").findViewById(R.id.image).performClick();
        assertEquals(InvestmentActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void investmentsPageOnWhenTheHiddenUmcItemShortensAFullPage() throws Exception {
        JSONObject template = backend.find("inversiones", "id", "2");
        // Seventeen copies of investment 2, each parsed from its text so each is a separate
        // object, bring the list to 19 shown rows; scrolling to position 18, the last, must still
        // load the next page, which adds one more row.
        for (int i = 0; i < 17; i++) backend.insert("inversiones", new JSONObject(template.toString()));
        MyInvestmentsFragment list = (MyInvestmentsFragment) drawer(R.id.nav_inversiones);
        assertTrue(waitFor(() -> count(list) == 19));
        row(list, "50 " + str(R.string.of) + " 50");
        list.getRecyclerView().scrollToPosition(18);
        assertTrue(waitFor(() -> count(list) == 20));
    }

    @Test
    public void earningsListShowsTheTransactionQr() throws Exception {
        MyInvestmentsFragment investments = (MyInvestmentsFragment) drawer(R.id.nav_inversiones);
        assertTrue(waitFor(() -> count(investments) == 3));
        row(investments, "40 " + str(R.string.of) + " 100").findViewById(R.id.image).performClick();
        InvestmentActivity held = start(InvestmentActivity.class, shadowOf(main).getNextStartedActivity());
        GananciasFragment list = (GananciasFragment) held.getSupportFragmentManager().findFragmentById(R.id.ganancias);
        // The held investment's earnings list has three rows, one of them a +5.00 USDT row from a
        // user and one a −10.00 USDT row.
        assertTrue(waitFor(() -> count(list) == 3));
        View fromUser = row(list, "Luis Pérez");
        assertTrue(texts(fromUser).contains("+5.00 USDT"));
        assertTrue(texts(row(list, "-10.00 USDT")).contains("Unomas Network"));
        // The image opens the user's portal page as the started intent's data, and the row tap
        // shows a dialog titled transaction_qr with a QR drawable set.
        fromUser.findViewById(R.id.image).performClick();
        assertEquals("https://portal.example/user/61", shadowOf(held).getNextStartedActivity().getDataString());
        fromUser.findViewById(R.id.item).performClick();
        MaterialDialog qr = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.transaction_qr), qr.getTitleView().getText().toString());
        assertNotNull(((ImageView) qr.findViewById(R.id.qr_code)).getDrawable());
    }

    @Test
    public void earningsListEndsALoadItCannotReadAndDropsAFailureAfterLeaving() throws Exception {
        // Reuses NetworkJobsTest.failedLoadsEnd with a backend error reply on the earnings route
        // and an InvestmentActivity started without extras.
        NetworkJobsTest.failedLoadsEnd("inversiones/ganancias", c -> Backend.error("Servicio no disponible"),
                () -> (GananciasFragment) start(InvestmentActivity.class).getSupportFragmentManager().findFragmentById(R.id.ganancias));
    }

    @Test
    public void bankTransfersListAndCancelANewOne() throws Exception {
        Fragment wallet = drawer(R.id.nav_wallet);
        WalletMultichainFragment fiat = child(wallet, WalletMultichainFragment.class);
        fiat.getView().findViewById(R.id.transfers_btn).performClick();
        TransferenciasActivity screen = start(TransferenciasActivity.class, shadowOf(main).getNextStartedActivity());
        TransferenciasBancariasFragment list = (TransferenciasBancariasFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.transferencias_bancarias);
        // The 20.00 USD transfer is in process, so a long click only toasts; the 50.00 USD one can
        // be cancelled, after which its row shows CANCELADO and the user's saldo reads 300.0.
        assertTrue(waitFor(() -> count(list) == 3));
        row(list, "20.00 USD").findViewById(R.id.item).performLongClick();
        assertEquals(str(R.string.in_transfer_process), ShadowToast.getTextOfLatestToast());
        View nuevo = row(list, "50.00 USD");
        assertTrue(texts(nuevo).contains("Banco Pichincha"));
        nuevo.findViewById(R.id.item).performLongClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(waitFor(() -> str(R.string.canceled).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(waitFor(() -> texts(row(list, "50.00 USD")).contains("CANCELADO")));
        assertEquals(300.0, backend.find("users", "id", "1").getDouble("saldo"), 0.001);
    }

    @Test
    public void bankTransfersListEndsALoadItCannotReadAndDropsAFailureAfterLeaving() throws Exception {
        // The same shared check for the transfers route, with a handler returning null, on a
        // TransferenciasActivity opened with type user.
        NetworkJobsTest.failedLoadsEnd("banks/transfers", c -> null, () -> (TransferenciasBancariasFragment)
                start(TransferenciasActivity.class, new Intent(context(), TransferenciasActivity.class).putExtra("type", "user"))
                .getSupportFragmentManager().findFragmentById(R.id.transferencias_bancarias));
    }

    @Test
    public void accionesBalanceConvertsAndSends() throws Exception {
        // The backoffice section supplies the acciones_winner menu item; idleFor runs delayed
        // main-looper work before the balance is awaited.
        drawer(R.id.nav_backoffice);
        shadowOf(main).clickMenuItem(R.id.acciones_winner);
        AccionesActivity acciones = start(AccionesActivity.class, shadowOf(main).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(waitFor(() -> text(acciones, R.id.wnr).equals("12 WNR")));
        AccionesTransactionsFragment moves = (AccionesTransactionsFragment) acciones.getSupportFragmentManager()
                .findFragmentById(R.id.acciones_transactions);
        assertTrue(waitFor(() -> count(moves) == 3));
        assertTrue(texts(row(moves, "RECONOCIMIENTO")).contains("+10 WNR"));

        // Converting 2 to tokens shows 20 CAC, ten per unit, and leaves investment 1 with 38
        // available units.
        shadowOf(acciones).clickMenuItem(R.id.action_convert);
        chooseItem(str(R.string.convert_to_tokens));
        ListView projects = (ListView) ((MaterialDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.list_projects);
        projects.getAdapter().getView(0, null, projects).performClick();
        MaterialDialog tokens = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) tokens.findViewById(R.id.cantidad)).setText("2");
        assertEquals("20 CAC", text(tokens.getCustomView(), R.id.tokens));
        tokens.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(waitFor(() -> str(R.string.converted).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(38, backend.find("inversiones", "id", "1").getInt("disponible"));

        // Converting 3 to codes shows 6, two per unit, and adds six rows to network_codigos.
        int codesBefore = backend.table("network_codigos").length();
        shadowOf(acciones).clickMenuItem(R.id.action_convert);
        chooseItem(str(R.string.convert_to_codes));
        MaterialDialog codes = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) codes.findViewById(R.id.cantidad)).setText("3");
        assertEquals("6", text(codes.getCustomView(), R.id.codes));
        codes.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(waitFor(() -> !codes.isShowing()));
        assertEquals(codesBefore + 6, backend.table("network_codigos").length());

        shadowOf(acciones).clickMenuItem(R.id.action_convert);
        chooseItem(str(R.string.send_to_winner_company));
        MaterialDialog send = (MaterialDialog) ShadowDialog.getLatestDialog();
        send.getInputEditText().setText("1");
        send.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(waitFor(() -> str(R.string.sended).equals(ShadowToast.getTextOfLatestToast())));
        // The two-second idle runs delayed work; the balance is then 12 − 2 − 3 − 1 = 6 WNR, and
        // each of the three operations added one movement, 3 + 3 = 6.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(waitFor(() -> text(acciones, R.id.wnr).equals("6 WNR")));
        assertTrue(waitFor(() -> count(moves) == 6));
        assertTrue(texts(row(moves, "EMPRESA")).contains("-1 WNR"));
    }

    @Test
    public void voucherIsUploadedForANewOrder() throws Exception {
        // Uploading a voucher for PED-0002 moves it to VERIFICANDO and hides the voucher button;
        // the voucher's ref_id "2" is that order's id, and its image name keys a non-empty file in
        // the backend's file map.
        OrdersActivity order = start(OrdersActivity.class, openOrder("Pedido PED-0002"));
        assertTrue(waitFor(() -> text(order, R.id.estado).equals("NUEVO")));
        order.findViewById(R.id.voucher_btn).performClick();
        sendVoucher(order, "Banco Pichincha: 2100123456", "001122");
        assertTrue(waitFor(() -> text(order, R.id.estado).equals("VERIFICANDO")));
        assertEquals(str(R.string.sended), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, order.findViewById(R.id.voucher_btn).getVisibility());
        JSONObject voucher = backend.find("vouchers", "nro", "001122");
        assertEquals("2", voucher.getString("ref_id"));
        assertTrue(backend.files.get(voucher.getString("image")).length > 0);
    }

    @Test
    public void orderIsPaidByCardOnThePaymentPage() throws Exception {
        // Built through a controller so the order screen can be paused and stopped while the
        // payment page runs and restarted afterwards; PAGADO is checked only after resume.
        ActivityController<OrdersActivity> controller = Robolectric.buildActivity(OrdersActivity.class,
                openOrder("Pedido PED-0002")).setup();
        OrdersActivity order = controller.get();
        assertTrue(waitFor(() -> text(order, R.id.estado).equals("NUEVO")));
        order.findViewById(R.id.pay_cc_btn).performClick();
        WebViewCcActivity pay = start(WebViewCcActivity.class, shadowOf(order).getNextStartedActivity());
        controller.pause().stop();
        WebView web = pay.findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        // The page URL is web_url plus payment/order/2 and the user's current token; the
        // downloaded page shows the 16.00 USD total.
        assertEquals(str(R.string.web_url) + "payment/order/2?token=" + backend.find("users", "id", "1").getString("auth_token"), url);
        assertTrue(new String(download(url), StandardCharsets.UTF_8).contains("16.00 USD"));

        // The card form is posted directly, as the page would post it; the reply calls
        // AndroidFunction.finishAndReload.
        String done = post(str(R.string.web_url) + "payment/order/2/pay", "token=" + backend.find("users", "id", "1")
                .getString("auth_token") + "&numero=4111111111111111&vence=12/30&cvv=123");
        assertTrue(done.contains("AndroidFunction.finishAndReload()"));
        // getJavascriptInterface returns a plain Object, so showToast and finishAndReload are
        // invoked by reflection; the second finishes the payment screen.
        Object bridge = shadowOf(web).getJavascriptInterface("AndroidFunction");
        bridge.getClass().getMethod("showToast", String.class).invoke(bridge, "Pago aprobado");
        bridge.getClass().getMethod("finishAndReload").invoke(bridge);
        assertTrue(pay.isFinishing());
        controller.restart().start().resume();
        assertTrue(waitFor(() -> text(order, R.id.estado).equals("PAGADO")));
        assertEquals(View.GONE, order.findViewById(R.id.pay_cc_btn).getVisibility());
    }

    /** A dialog of the payment page gets its answer (from the user through the WebView's own dialog), so its script goes on. */
    @Test
    public void paymentPageDialogsAreAnswered() throws Exception {
        String url = str(R.string.web_url) + "payment/order/2";
        WebViewCcActivity pay = start(WebViewCcActivity.class, new Intent(context(), WebViewCcActivity.class).putExtra("url", url));
        WebView web = pay.findViewById(R.id.webview);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // One receiver serves all three results and its flag records any answer; the page is
        // opened without a token.
        boolean[] answered = {false};
        JsResult.ResultReceiver receiver = result -> answered[0] = true;
        // true claims the dialog for the app, which must then answer it itself; false leaves it to the WebView.
        assertTrue(!chrome.onJsAlert(web, url, "Tarjeta no válida", new JsResult(receiver)) || answered[0]);
        assertTrue(!chrome.onJsConfirm(web, url, "¿Pagar 16.00 USD?", new JsResult(receiver)) || answered[0]);
        assertTrue(!chrome.onJsPrompt(web, url, "Código", "", new JsPromptResult(receiver)) || answered[0]);
    }

    @Test
    public void myDomainsAreListed() throws Exception {
        MyDomainsFragment list = (MyDomainsFragment) drawer(R.id.nav_domains);
        // Two domains load, one pending and one active.
        assertTrue(waitFor(() -> count(list) == 2));
        assertTrue(texts(row(list, "tiendaana.network.example")).contains("PENDIENTE"));
        assertTrue(texts(row(list, "anatorres.network.example")).contains("ACTIVO"));
    }

    // ---- helpers ----
    /** Opens My orders from the drawer and taps the order; returns the intent it starts. */
    static Intent openOrder(String description) throws Exception {
        // Launches a fresh MainActivity through drawer, waits for any order and clicks its row;
        // the caller decides how to start the returned intent.
        OrdersFragment list = (OrdersFragment) drawer(R.id.nav_orders);
        assertTrue(waitFor(() -> count(list) > 0));
        row(list, description).findViewById(R.id.item).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Picks the bank account, the gallery, answers the picker with a PNG and sends the voucher number. */
    static void sendVoucher(FragmentActivity host, String bank, String nro) throws Exception {
        // The bank list dialog may appear only after a request, so the wait is for a
        // MaterialDialog that has items; the dialog shown after choosing a bank holds the gallery
        // button.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getItems() != null));
        chooseItem(bank);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.gallery).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        File photo = new File(context().getCacheDir(), "comprobante.png");
        // A PNG from the backend's photos folder is copied into the cache, replacing an earlier
        // copy, and returned as the picker's data; the add_voucher fragment then takes the number
        // and saves.
        Files.copy(Paths.get("stubs/server/backend/s3/photos/cafe-1.png"), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(Looper.getMainLooper()).idle();
        AddVoucherFragment voucher = (AddVoucherFragment) host.getSupportFragmentManager().findFragmentByTag("add_voucher");
        ((EditText) voucher.getView().findViewById(R.id.nro_comprobante)).setText(nro);
        voucher.getView().findViewById(R.id.save_btn).performClick();
    }

    /** Taps an item of the latest list dialog by its text. */
    static void chooseItem(String item) {
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Calls the dialog's selection callback directly with a throwaway view and the item's
        // index; indexOf gives −1 when the text is not an item.
        d.onItemSelected(d, new View(context()), d.getItems().indexOf(item), item, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    static <F extends Fragment> F child(Fragment host, Class<F> cls) throws Exception {
        // Waits until a child whose class is exactly cls has a view; the getClass comparison
        // matches no subclass.
        assertTrue(waitFor(() -> find(host, cls) != null));
        return (F) find(host, cls);
    }

    static Fragment find(Fragment host, Class<?> cls) {
        for (Fragment f : host.getChildFragmentManager().getFragments()) {
            if (f.getClass() == cls && f.getView() != null) return f;
        }
        return null;
    }

    static String texts(View v) {
        // Joining with | lets one contains call check values that sit next to each other.
        return String.join("|", Launcher.visibleTexts(v));
    }

    static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** A form POST as the payment page's form sends it. */
    static String post(String url, String form) throws Exception {
        // Unlike ProfileJobsTest.post, takes a full URL and returns the body as text, since the
        // payment replies are pages rather than JSON.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }


    /** Signed in, launches the app and opens a drawer section; returns the shown fragment. */
    static Fragment drawer(int navId) throws Exception {
        // Each call launches a new MainActivity and stores it in main, so activities from earlier
        // calls are no longer the one helpers read.
        main = (MainActivity) Launcher.launchApp();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        main.onNavigationItemSelected(menu.findItem(navId));
        settle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static StoreGridFragment storeGrid() throws Exception {
        Fragment store = drawer(R.id.nav_store);
        // The grid is a child of the store fragment; the three seeded items are awaited before it
        // is returned.
        StoreGridFragment grid = (StoreGridFragment) store.getChildFragmentManager().findFragmentById(R.id.store_grid);
        assertTrue(waitFor(() -> count(grid) == 3));
        return grid;
    }

    static String storeTotal() {
        // Reads the total view of whatever fragment is in main's container, which must be the
        // store.
        return text(main.getSupportFragmentManager().findFragmentById(R.id.container).getView(), R.id.total);
    }

    static int count(RecyclerFragment<?> list) {
        // −1 while the fragment has no view lets waitFor keep polling instead of failing; the
        // count comes from the origin adapter, not from the recycler view's.
        return list.getView() == null ? -1 : list.getOriginAdapter().getItemCount();
    }

    /** The shown row of a list whose texts include text (the list is laid out tall enough for all rows). */
    static View row(RecyclerFragment<?> list, String text) {
        RecyclerView rv = list.getRecyclerView();
        // Measures and lays out the recycler view at 1080 × 8000 px so every row becomes a child;
        // rows past that height are not laid out and the search throws.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 8000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (Launcher.visibleTexts(rv.getChildAt(i)).contains(text)) return rv.getChildAt(i);
        }
        throw new AssertionError("no row with " + text + " in " + rv.getChildCount() + " rows");
    }

    static String text(View root, int id) {
        // Both text overloads cast the found view to TextView, so a missing id ends in a
        // NullPointerException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String str(int id) {
        return context().getString(id);
    }
}
