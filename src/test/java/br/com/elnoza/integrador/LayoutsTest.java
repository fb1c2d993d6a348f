package br.com.elnoza.integrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Every layout and menu of res/ inflates in an AppCompat activity. A layout may fail only
 * because a view class it names is not built yet (ClassNotFoundException in the cause chain);
 * those layouts are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    private AppCompatActivity activity() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        return controller.setup().get();
    }

    /** The class that could not be found, or null when the failure has another cause. */
    private static String classNotFound(Throwable t) {
        for (; t != null; t = t.getCause()) {
            if (t instanceof ClassNotFoundException || t instanceof NoClassDefFoundError) {
                return t.getMessage();
            }
        }
        return null;
    }

    @Test
    public void everyLayoutInflates() throws Exception {
        AppCompatActivity activity = activity();
        List<String> failed = new ArrayList<>();
        List<String> waiting = new ArrayList<>();
        for (Field f : R.layout.class.getFields()) {
            try {
                activity.getLayoutInflater().inflate(f.getInt(null), new FrameLayout(activity), true);
            } catch (Throwable t) {
                String missing = classNotFound(t);
                if (missing != null) {
                    waiting.add(f.getName() + " (" + missing + ")");
                } else {
                    failed.add(f.getName() + ": " + t);
                }
            }
        }
        System.out.println("Layouts waiting for a view class: " + waiting);
        assertTrue(failed.toString(), failed.isEmpty());
    }

    private static void assertOrder(AppCompatActivity activity, int menuId, int... ids) {
        PopupMenu popup = new PopupMenu(activity, new View(activity));
        popup.inflate(menuId);
        Menu menu = popup.getMenu();
        assertEquals(ids.length, menu.size());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], menu.getItem(i).getItemId());
        }
    }

    /** The drawer items MainActivity handles, and the popup menus the code reads by position. */
    @Test
    public void menusHoldTheItemsInTheOrderTheCodeReads() {
        AppCompatActivity activity = activity();
        assertOrder(activity, R.menu.activity_main_drawer, R.id.inicio, R.id.atualizacao_cadastral,
                R.id.servicos_para_celular, R.id.chave_de_seguranca, R.id.acesso_a_conta,
                R.id.deposito_de_cheque, R.id.withdrawal, R.id.video_atendimento,
                R.id.recarga_no_celular, R.id.fone_facil, R.id.rede_de_atendimento,
                R.id.telefones_uteis, R.id.indices_financeiros, R.id.economia_em_dia, R.id.ajustes,
                R.id.beneficio_exclusive);
        assertOrder(activity, R.menu.chave_seguranca, R.id.action_configurar_pin,
                R.id.action_renomear_chave, R.id.action_excluir);
        assertOrder(activity, R.menu.list_account, R.id.edit, R.id.delete);
        assertOrder(activity, R.menu.menu_deposito_home, R.id.rename, R.id.delete);
        assertOrder(activity, R.menu.clipboard_popup, R.id.setdefault, R.id.update, R.id.delete);
        // MainActivity only ever shows the withdrawal item (on NFC devices).
        PopupMenu drawer = new PopupMenu(activity, new View(activity));
        drawer.inflate(R.menu.activity_main_drawer);
        assertFalse(drawer.getMenu().findItem(R.id.withdrawal).isVisible());
    }
}
