/*
 * Dialog fragment that lists strings as radio buttons and reports the chosen position when
 * confirmed. setList must supply the context, list and listener before the dialog is shown.
 * onCreateView adds one radio button per string, with its view id equal to its index and the first
 * one checked. On confirm the dialog closes and the listener gets the checked id, which is the
 * list index.
 */
package br.com.elnoza.integrador.register;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.ui.font.TypefaceRadioButton;

import java.util.List;

@SuppressWarnings("deprecation")
public class DialogRadioRegister extends DialogFragment implements View.OnClickListener{

	public LinearLayout btnConfirm;
	public RadioGroup radioGroup;

	/**
	 * Set only through setList and not saved, so they are null when the system recreates the
	 * fragment.
	 */
	public List<String>list;
	public DialogRadioRegisterListerner listerner;
	public Context context;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		RelativeLayout root = new RelativeLayout(getActivity());
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(root);
		// Touches outside the dialog do not close it.
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	@SuppressLint("NewApi")
	@Override
	public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Rebuilt by the system, as after a rotation, without setList: there is nothing to choose
		if (list == null) {
			// With dialog mode off and the fragment dismissed, no empty dialog is shown for the
			// missing view.
			setShowsDialog(false);
			dismissAllowingStateLoss();
			return null;
		}
		View view =  inflater.inflate(R.layout.dialog_register_dialog_radio, container ,false);
		btnConfirm = (LinearLayout) view.findViewById(R.id.btn_confirm);
		btnConfirm.setOnClickListener(this);

		radioGroup = (RadioGroup) view.findViewById(R.id.radio_group);

		// count serves as both index and view id: "A", "B", "C" become ids 0, 1, 2, with "A"
		// checked.
		int count =0;
		for(String s: list){
			TypefaceRadioButton button = new TypefaceRadioButton(context);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			button.setLayoutParams(lp);
			// setButtonTintList needs API 21; the NewApi suppression only silences the lint check.
			button.setButtonTintList(context.getResources().getColorStateList(R.color.action_bar));
			button.setTextColor(Color.parseColor("#666666"));
			// Only the first button starts checked, so there is always a selection unless the list
			// is empty, in which case the checked id is -1.
			button.setChecked(count==0);
			button.setText(s);
			// Ids are set by hand so the checked id maps straight back to the list position.
			button.setId(count);
			radioGroup.addView(button);
			count++;
		}
		return view;
	}


	/**
	 * Stores the context used to build the buttons, the strings and the callback; call before
	 * show.
	 */
	public void setList(Context  context, List<String>list, DialogRadioRegisterListerner callback) {
		this.context = context;
		this.list = list;
		listerner = callback;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_confirm:
			// Closes the dialog before the callback; the listener must be set by then.
			this.dismiss();
			listerner.confirm(radioGroup.getCheckedRadioButtonId());
			break;
		default:
			break;
		}
	}

	/**
	 * Receives the index of the chosen string, or -1 if none is checked.
	 */
	public interface DialogRadioRegisterListerner{
		public abstract void confirm(int id);
	}
}
