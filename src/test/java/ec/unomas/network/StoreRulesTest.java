/*
 * Checks the store and finance rules end to end in Robolectric against the shared backend data
 * that every test may edit. The grid, row and text helpers come from StoreJobsTest, and start,
 * waitFor and settle come from AppTest. Each test drives real views: it types quantities, taps
 * buttons and confirms dialogs. It then compares what is shown and what the backend stored. The
 * backend is reset before each test, so edits made here never carry into another test.
 */
package ec.unomas.network;

import static ec.unomas.network.StoreJobsTest.chooseItem;
import static ec.unomas.network.StoreJobsTest.count;
import static ec.unomas.network.StoreJobsTest.drawer;
import static ec.unomas.network.StoreJobsTest.main;
import static ec.unomas.network.StoreJobsTest.row;
import static ec.unomas.network.StoreJobsTest.storeGrid;
import static ec.unomas.network.StoreJobsTest.storeTotal;
import static ec.unomas.network.StoreJobsTest.str;
import static ec.unomas.network.StoreJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import ec.unomas.network.backoffice.AccionesActivity;
import ec.unomas.network.fragments.OrdersFragment;
import ec.unomas.network.fragments.StoreFragment;
import ec.unomas.network.store.ShoppingCartActivity;
import ec.unomas.network.store.StoreGridFragment;

/** The rules the store and finance jobs rest on: prices, order state labels, acciones checks, quantities. */
public class StoreRulesTest extends AppTest {

    /**
     * Each test changes backend rows (prices, removed orders, availability), so the reset must run
     * before every test or one test's data would break the expectations of the next.
     */
    @Before
    public void resetServer() throws Exception {
        StoreJobsTest.reset();
    }

    /** Taxed prices lose the tax, take the discount and get the tax back; untaxed ones only take the discount. */
    @Test
    public void pricesWithTaxAndDiscountAgreeFromGridToOrder() throws Exception {
        StoreGridFragment grid = storeGrid();
        View chocolate = row(grid, "Chocolate 70 %");
        assertEquals("5.60 USD", text(chocolate, R.id.desc_price));
        // Chocolate shows only its discounted price, so the plain price view must be hidden rather
        // than shown beside it.
        assertEquals(View.GONE, chocolate.findViewById(R.id.price).getVisibility());
        assertEquals("8.00 USD", text(row(grid, "Miel de abeja 250 g"), R.id.desc_price));
        add(grid, "Café orgánico 500 g", "2");
        add(grid, "Chocolate 70 %", "1");
        add(grid, "Miel de abeja 250 g", "3");
        // After adding 2 café, 1 chocolate and 3 miel, the running total must already read 49.76
        // USD before the cart is opened.
        assertEquals("49.76 USD", storeTotal());

        StoreFragment store = (StoreFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // The save button does not change fragments; it starts the cart activity, which the shadow
        // hands back as the next started intent.
        store.getView().findViewById(R.id.save_btn).performClick();
        ShoppingCartActivity cart = start(ShoppingCartActivity.class, shadowOf(main).getNextStartedActivity());
        ListView lines = cart.findViewById(R.id.list_pedidos);
        // The cart fills its list asynchronously, so the test waits until all three added lines
        // are present before reading totals.
        assertTrue(waitFor(() -> lines.getAdapter() != null && lines.getAdapter().getCount() == 3));
        assertEquals("49.76 USD", text(cart, R.id.total_pagar));
        // The first row must show 10.08 USD among its visible texts, so line amounts agree with
        // the grid prices as well as the total.
        assertTrue(Launcher.visibleTexts(lines.getAdapter().getView(0, null, lines)).contains("10.08 USD"));
        cart.findViewById(R.id.send_btn).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming the send makes the cart finish and start the next activity with the new
        // order's id as an extra.
        assertTrue(waitFor(() -> cart.isFinishing()));
        String id = shadowOf(cart).getNextStartedActivity().getStringExtra("order_id");
        // The stored importeTotal is a double, so it is compared with a 0.001 tolerance against
        // the same 49.76 shown in the grid and the cart.
        assertEquals(49.76, backend.find("pedidos", "id", id).getDouble("importeTotal"), 0.001);
    }

    /** A price such as 1.10, stored as a double just above it, shows as 1.10, not 1.11. */
    @Test
    public void aPriceOfOneTenShowsAsOneTen() throws Exception {
        // Both items get the same 1.10 so rounding is checked on both display paths: desc_price
        // for miel and the plain price view for café.
        backend.find("items", "id", "2").put("precio_venta", 1.10);
        backend.find("items", "id", "1").put("precio_venta", 1.10);
        StoreGridFragment grid = storeGrid();
        assertEquals("1.10 USD", text(row(grid, "Miel de abeja 250 g"), R.id.desc_price));
        assertEquals("1.10 USD", text(row(grid, "Café orgánico 500 g"), R.id.price));
    }

    /** Send, tapped before the business reply has come, waits for it instead of crashing. */
    @Test
    public void sendBeforeTheBusinessLoadsDoesNothingUntilItHas() throws Exception {
        StoreGridFragment grid = storeGrid();
        add(grid, "Miel de abeja 250 g", "1");
        StoreFragment store = (StoreFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        store.getView().findViewById(R.id.save_btn).performClick();
        ShoppingCartActivity cart;
        synchronized (backend) { // the stand-in answers nothing while the test holds it
            cart = start(ShoppingCartActivity.class, shadowOf(main).getNextStartedActivity());
            // This tap lands while the business reply is still pending; the test only goes on if
            // the tap neither throws nor closes the cart.
            cart.findViewById(R.id.send_btn).performClick();
        }
        ListView lines = cart.findViewById(R.id.list_pedidos);
        assertTrue(waitFor(() -> lines.getAdapter() != null));
        // Once the reply has arrived, the same button must now open the confirmation dialog, so
        // the early tap left no stuck state behind.
        cart.findViewById(R.id.send_btn).performClick();
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.ordenar_pedido), ask.getTitleView().getText().toString());
        assertTrue(ask.isShowing());
    }

    /** The label shows a shipped/delivered state over estado; its colour always follows estado. */
    @Test
    public void orderStateLabels() throws Exception {
        // Each pair is estado then delivery_status; the expected label text and colour for each
        // pair are asserted below.
        String[][] states = {{"NUEVO", "PENDIENTE"}, {"ANULADO", "PENDIENTE"}, {"ENVIADO", "PENDIENTE"},
                {"PAGADO", "ENVIADO"}, {"VERIFICANDO", "PENDIENTE"}};
        // The template row is read before the table is emptied, and the later index 1 is removed
        // before index 0, because removing index 0 first would shift the second row down to index
        // 0.
        JSONObject template = backend.find("pedidos", "id", "2");
        backend.table("pedidos").remove(1);
        backend.table("pedidos").remove(0);
        for (String[] s : states) {
            // Copying the template through its string gives each inserted order its own object, so
            // changing one state never changes another.
            JSONObject p = new JSONObject(template.toString()).put("description", "Pedido " + s[0])
                    .put("estado", s[0]).put("delivery_status", s[1]);
            backend.insert("pedidos", p);
        }
        OrdersFragment list = (OrdersFragment) drawer(R.id.nav_orders);
        assertTrue(waitFor(() -> count(list) == 5));
        assertLabel(row(list, "Pedido NUEVO"), "NUEVO", R.drawable.label_warning);
        assertLabel(row(list, "Pedido ANULADO"), "ANULADO", R.drawable.label_danger);
        assertLabel(row(list, "Pedido ENVIADO"), "ENVIADO", R.drawable.label_primary);
        // PAGADO with delivery ENVIADO shows the text ENVIADO but keeps the success colour, while
        // estado ENVIADO gets the primary colour: the same text with two colours.
        assertLabel(row(list, "Pedido PAGADO"), "ENVIADO", R.drawable.label_success);
        assertLabel(row(list, "Pedido VERIFICANDO"), "VERIFICANDO", R.drawable.label_info);
    }

    /** Each conversion checks its amount in order; a refused amount keeps the dialog and sends nothing. */
    @Test
    public void accionesChecks() throws Exception {
        // The investment's availability is set to 1 so an amount under the 12 WNR balance can
        // still be refused for going over what is available.
        backend.find("inversiones", "id", "2").put("disponible", 1);
        AccionesActivity acciones = start(AccionesActivity.class);
        // Idling the main looper runs posted work so the balance load can start before the wait
        // below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(waitFor(() -> text(acciones, R.id.wnr).equals("12 WNR")));

        shadowOf(acciones).clickMenuItem(R.id.action_convert);
        chooseItem(str(R.string.convert_to_tokens));
        ListView projects = (ListView) ((MaterialDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.list_projects);
        assertEquals(3, projects.getAdapter().getCount());
        // The third project is not enabled yet, so tapping it only shows a toast and opens no
        // amount dialog.
        projects.getAdapter().getView(2, null, projects).performClick();
        assertEquals(str(R.string.investment_not_yeat_enable), ShadowToast.getTextOfLatestToast());
        projects.getAdapter().getView(1, null, projects).performClick();
        MaterialDialog tokens = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The checks run in a fixed order: empty, then zero, then more than the 12 WNR balance
        // (13), then more than the available 1 (2). Each refusal must leave the dialog open.
        assertRefused(tokens, "", R.string.ingrese_la_cantidad);
        assertRefused(tokens, "0", R.string.cantidad_no_valida);
        assertRefused(tokens, "13", R.string.amount_grater_than_fond);
        assertRefused(tokens, "2", R.string.quantity_exceeds_available);
        // The dialog is closed and the menu reopened because the first project can only be chosen
        // from a new project list.
        tokens.dismiss();
        shadowOf(acciones).clickMenuItem(R.id.action_convert);
        chooseItem(str(R.string.convert_to_tokens));
        ListView again = (ListView) ((MaterialDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.list_projects);
        again.getAdapter().getView(0, null, again).performClick();
        // Six is within the 12 WNR balance but over the five-acciones limit of the first project.
        assertRefused((MaterialDialog) ShadowDialog.getLatestDialog(), "6", R.string.five_acciones_only);

        shadowOf(acciones).clickMenuItem(R.id.action_convert);
        chooseItem(str(R.string.convert_to_codes));
        // Converting to codes goes through only the first three checks; no project availability
        // applies here.
        MaterialDialog codes = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertRefused(codes, "", R.string.ingrese_la_cantidad);
        assertRefused(codes, "0", R.string.cantidad_no_valida);
        assertRefused(codes, "13", R.string.amount_grater_than_fond);
        codes.dismiss();

        shadowOf(acciones).clickMenuItem(R.id.action_convert);
        chooseItem(str(R.string.send_to_winner_company));
        MaterialDialog send = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The send dialog uses the dialog's own input field rather than R.id.cantidad, and an
        // empty amount gives a different message.
        send.getInputEditText().setText("");
        send.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(str(R.string.input_amount_to_send), ShadowToast.getTextOfLatestToast());
        assertTrue(send.isShowing());
        // After pending work settles, the user still has 12 acciones, which proves that no refused
        // conversion reached the backend.
        settle();
        assertEquals(12, backend.find("users", "id", "1").getInt("acciones"));
    }

    /**
     * An emptied quantity field is not a quantity: add refuses it and the stepper starts again from 1.
     * Past 1000 the stepper writes no grouping, so it and add read the quantity back.
     */
    @Test
    public void emptyQuantity() throws Exception {
        StoreGridFragment grid = storeGrid();
        View cafe = row(grid, "Café orgánico 500 g");
        EditText cantidad = cafe.findViewById(R.id.cantidad);
        cantidad.setText("");
        cafe.findViewById(R.id.add_btn).performClick();
        assertEquals(str(R.string.ingrese_la_cantidad), ShadowToast.getTextOfLatestToast());
        // A refused add must leave the application's cart empty, not add a zero-quantity line.
        assertEquals(0, ((NETWORK) main.getApplication()).currentCartUnomas.size());
        cafe.findViewById(R.id.more_btn).performClick();
        assertEquals("1", cantidad.getText().toString());
        cantidad.setText("");
        // Stepping down from an empty field also restarts at 1 rather than giving 0 or a negative
        // value.
        cafe.findViewById(R.id.less_btn).performClick();
        assertEquals("1", cantidad.getText().toString());

        // 999 goes up to 1001 and back to 1000. If the stepper wrote a grouped "1,000", the next
        // step and the add could not read the number back.
        cantidad.setText("999");
        cafe.findViewById(R.id.more_btn).performClick();
        cafe.findViewById(R.id.more_btn).performClick();
        cafe.findViewById(R.id.less_btn).performClick();
        assertEquals("1000", cantidad.getText().toString());
        cafe.findViewById(R.id.add_btn).performClick();
        // The cart line holds exactly 1000, compared with a zero tolerance because getCantidad is
        // read as a floating value.
        assertEquals(1000, ((NETWORK) main.getApplication()).currentCartUnomas.get(0).getCantidad(), 0);
    }

    /**
     * The quantity is typed before the tap because the add button reads whatever the cell's
     * quantity field holds at that moment.
     */
    private static void add(StoreGridFragment grid, String name, String cantidad) {
        View cell = row(grid, name);
        ((EditText) cell.findViewById(R.id.cantidad)).setText(cantidad);
        cell.findViewById(R.id.add_btn).performClick();
    }

    private static void assertLabel(View row, String text, int background) {
        assertEquals(text, text(row, R.id.estado));
        // The shadow reports which drawable resource the background was created from, so the
        // colour is checked by resource rather than by pixels.
        assertEquals(background, shadowOf(row.findViewById(R.id.estado).getBackground()).getCreatedFromResId());
    }

    /**
     * Each call overwrites the latest toast, so the message asserted always belongs to this
     * amount. The dialog must still be showing after the tap.
     */
    private static void assertRefused(MaterialDialog dialog, String amount, int message) {
        ((EditText) dialog.findViewById(R.id.cantidad)).setText(amount);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(str(message), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }
}
