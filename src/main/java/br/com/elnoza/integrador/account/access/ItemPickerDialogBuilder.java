/*
 * Builds a plain dialog from the dialog_item_picker layout, which holds a title text, a list and
 * one button, and offers chained setters that write straight into those views. The constructor
 * sets the layout and finds the views at once, so titles, items and listeners can all be set
 * before show(). The nested dialog subclass hides the platform's own title view and divider once
 * it is created, so only the layout's title stays visible.
 */
package br.com.elnoza.integrador.account.access;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.ui.font.TypefaceButton;

/**
 * Exibe uma caixa de diálogo com título, lista e botão
 * 
 */
public class ItemPickerDialogBuilder {

  private ListView listView;
  private TextView title;
  private TypefaceButton button;
  private Dialog dialog;

  /**
   * The layout is set here rather than in onCreate so that findViewById already returns the views
   * and every setter can use them before show(); the window title is set to null so the platform
   * title shows no text.
   */
  public ItemPickerDialogBuilder(Context context) {
    dialog = new ItemPickerDialog(context);
    dialog.setContentView(R.layout.dialog_item_picker);
    dialog.setTitle(null);
    title = (TextView) dialog.findViewById(R.id.dialog_title);
    listView = (ListView) dialog.findViewById(R.id.item_list);
    button = (TypefaceButton) dialog.findViewById(R.id.dialog_button);
  }

  public ItemPickerDialogBuilder setTitle(String t) {
    title.setText(t);
    return ItemPickerDialogBuilder.this;
  }

  public ItemPickerDialogBuilder setButton(String name, View.OnClickListener onClickListener) {
    button.setOnClickListener(onClickListener);
    button.setText(name);
    return ItemPickerDialogBuilder.this;
  }

  /**
   * Wraps the array in an adapter that inflates adapter_item_picker for each row and puts each
   * string in its item_text view; it replaces any adapter set before, including one from
   * setListAdapter.
   */
  public ItemPickerDialogBuilder setItems(String[] items) {
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(dialog.getContext(),
        R.layout.adapter_item_picker, R.id.item_text, items);
    listView.setAdapter(adapter);
    return ItemPickerDialogBuilder.this;
  }

  public ItemPickerDialogBuilder setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
    listView.setOnItemClickListener(onItemClickListener);
    return ItemPickerDialogBuilder.this;
  }

  /**
   * Shares the list with setItems, so whichever of the two runs last decides the rows shown.
   */
  public ItemPickerDialogBuilder setListAdapter(ListAdapter adapter) {
    listView.setAdapter(adapter);
    return ItemPickerDialogBuilder.this;
  }

  public void show() {
    dialog.show();
  }

  public void dismiss() {
    dialog.dismiss();
  }

  private static class ItemPickerDialog
      extends Dialog {

    public ItemPickerDialog(Context context) {
      super(context);
    }

    /**
     * The platform title and divider ids are looked up by name at run time; the null checks skip
     * whichever view is not found.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Hide the system title and its divider
      Resources resources = getContext().getResources();
      int systemTitleId = resources.getIdentifier("title", "id", "android");
      TextView systemTitle = (TextView) getWindow().getDecorView().findViewById(systemTitleId);
      if (systemTitle != null) {
        systemTitle.setVisibility(View.GONE);
      }

      int titleDividerId = resources.getIdentifier("titleDivider", "id", "android");

      View titleDivider = findViewById(titleDividerId);
      if (titleDivider != null) {
        titleDivider.setVisibility(View.GONE);
      }
    }

  }

  /**
   * Exposes the underlying dialog for settings the builder does not offer.
   */
  public Dialog getDialog() {
    return dialog;
  }
}
