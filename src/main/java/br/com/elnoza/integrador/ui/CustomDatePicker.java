/*
 * Month/year date dialog built on DatePickerDialog with a Holo light theme, a transparent window
 * background and no title. The day column is optional. The month and year pickers get a custom
 * divider drawable through reflection, and the day column is hidden when hideDay is true. The
 * dialog records whether it was closed with the back key, and show resets that flag.
 */
package br.com.elnoza.integrador.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import br.com.elnoza.integrador.R;

import java.lang.reflect.Field;

public class CustomDatePicker extends DatePickerDialog {

    String[] months;
    private boolean back;

    public CustomDatePicker(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth, boolean hideDay) {
        super(context, android.R.style.Theme_Holo_Light_Dialog_MinWidth, callBack, year, monthOfYear, dayOfMonth);
        //invisible background
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        months = getContext().getResources().getStringArray(R.array.months);
        updateTitle();
        if (hideDay) {
            hideDay();
        }


        // The pickers are found by the platform's internal ids "month" and "year" through getView.
        setDividerColor((NumberPicker) getView("month"));
        setDividerColor((NumberPicker) getView("year"));

    }

    private void setDividerColor(NumberPicker numberPicker) {
        // Scans NumberPicker's declared fields for mSelectionDivider and stops at the first match.
        // If no field has that name nothing changes, and a failed set is caught and printed.
        Field[] numberPickerFields = NumberPicker.class.getDeclaredFields();
        for (Field field : numberPickerFields) {
            if (field.getName().equals("mSelectionDivider")) {
                field.setAccessible(true);
                try {
                    field.set(numberPicker, getContext().getResources().getDrawable(R.drawable.numberpicker_divider));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        updateTitle();
    }

    private void updateTitle() {
        setTitle(null);
    }

    private void hideDay() {
        getView("day").setVisibility(View.GONE);
    }

    private View getView(String identification) {
        // Looks up the platform's internal id by name in the "android" package and searches the
        // date picker's view tree for it.
        return getDatePicker().findViewById(Resources.getSystem().getIdentifier(identification, "id", "android"));
    }

    /**
     * Closes the dialog on the back key and records that it was closed that way.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back = true;
            dismiss();
        }
        // Returns false even after dismissing on back.
        return false;
    }

    /**
     * Resets the back flag every time the dialog is shown.
     */
    @Override
    public void show() {
        super.show();
        // Reset after super.show, so each showing starts with back false.
        back = false;
    }

    /**
     * Whether the dialog was closed with the back key.
     */
    public boolean isBack() {
        return back;
    }
}
