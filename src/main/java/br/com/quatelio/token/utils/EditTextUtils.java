package br.com.quatelio.token.utils;

import android.text.InputFilter;
import android.text.InputType;
import android.widget.TextView;

public class EditTextUtils {

	/**
	 * Looks the flag up by reflection and returns false when it is not available. The flag is
	 * added to the current input type of the view.
	 */
	public static boolean disableSuggestions(final TextView textView) {
		boolean results;
		try {
			int inputType = InputType.class
					.getField("TYPE_TEXT_FLAG_NO_SUGGESTIONS").getInt(null);
			textView.setInputType(textView.getInputType() | inputType);
			results = true;
		} catch (SecurityException | NoSuchFieldException
				| IllegalArgumentException | IllegalAccessException e) {
			results = false;
		}

		return results;
	}

	public static InputFilter[] getLengthFilter(final int length) {
		return new InputFilter[] { new InputFilter.LengthFilter(length) };
	}

}
