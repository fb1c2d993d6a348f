/*
 * TextWatcher that rewrites an EditText as a pt-BR amount with two decimals after every edit, so
 * typing 5 shows 5,00. onTextChanged strips the mask, shifts the digits, formats the result and
 * writes it back into the same field. The optional listener is told about changes that leave text
 * in the field.
 */
package br.com.elnoza.integrador.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class CurrencyMask implements TextWatcher
{
    private boolean isUpdating = false;
    private CurrencyMaskListener _listener;

    public CurrencyMask(EditText edittext, CurrencyMaskListener listener){
        edt = edittext;
        _listener = listener;
    }

    public CurrencyMask(EditText edittext){
        edt = edittext;
    }

    final EditText edt;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) { }


    @Override
    public void afterTextChanged(Editable editable){
        // TextWatcher callbacks also fire for the nested setText, so the listener can run twice
        // for one keystroke.
        if(editable.length()>0){

            if(_listener != null){
                _listener.onChange();
            }
         }
    }

    @Override
    public void onTextChanged(final CharSequence s, int start, int before,
                              int count) {
        // The setText below triggers this callback again; skip that re-entry
        if(isUpdating == true){
            isUpdating = false;
        }
        else {
            isUpdating = true;
            String str = s.toString();

            // Dots are thousand separators in pt-BR, so they are stripped here. The comma is kept
            // so the decimals can be located.
            boolean hasMask = ((str.indexOf(".") > -1 || str.indexOf(",") > -1));

            if (hasMask) {
                str = str.replaceAll("[.]", "");
            }
            if (str.indexOf(",") > -1) {
                // A digit typed after two decimals, as in "5,006", leaves three characters after
                // the comma. The code keeps "5" plus the last character "6", giving "56", which is
                // then shown as "56,00".
                if (str.substring(str.indexOf(",") + 1).length() > 2) {
                    str = str.substring(0, str.indexOf(",")) + str.substring((str.length() - 1));
                } else {
                    // A deletion leaves fewer than three decimals. "5,0" (length 3) clears the
                    // field, while "56,0" keeps the part before the comma minus its last digit,
                    // giving "5", which is shown as "5,00".
                    if(str.length() == 3 || str.length() == 2){
                        str = "";
                        edt.setText(str);
                        edt.setSelection(edt.getText().length());
                        return;
                    }
                    str = str.substring(0, str.indexOf(",") - 1);
                }
            }

            try {
                DecimalFormat df = new DecimalFormat("##,###.00",
                        new DecimalFormatSymbols(new Locale("pt", "BR")));
                // Empty or non-numeric text throws here, and the catch only resets isUpdating,
                // leaving the field as typed. With pt-BR symbols the pattern groups with dots and
                // always shows two decimals, so 1234 becomes 1.234,00.
                str = df.format(Double.parseDouble(str));
                edt.setText(str);
                edt.setSelection(edt.getText().length());
            } catch (NumberFormatException ex) {
                isUpdating = false;
            }
        }
    }

    public interface CurrencyMaskListener{
        void onChange();
    }
}
