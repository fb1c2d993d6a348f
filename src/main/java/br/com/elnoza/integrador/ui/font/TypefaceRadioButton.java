/*
 * A RadioButton that loads its font from the app's assets, set from the custom_typeface attribute
 * of the Typeface styleable at inflation and changeable afterwards through the public
 * setTypeface(int). Codes 1 and 2 select bold and book, and every other code, including the 0 used
 * when the attribute is absent, selects medium.
 */
package br.com.elnoza.integrador.ui.font;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

import br.com.elnoza.integrador.R;

public class TypefaceRadioButton extends RadioButton
{
	public static final int NEW_JUNE_BOLD	= 1;
	public static final int NEW_JUNE_BOOK	= 2;
	public static final int NEW_JUNE_MEDIUM	= 3;
	
	public TypefaceRadioButton(Context context)
	{
		super(context);
		// The context-only constructor passes null attributes, so no font is applied and the
		// platform default remains.
		init();
	}

	public TypefaceRadioButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(attrs);
	}

	public TypefaceRadioButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init()
	{
		init(null);
	}

	private void init(AttributeSet attrs)
	{
		// No font is loaded in the layout editor, where isInEditMode is true.
		if ((attrs != null) && (!isInEditMode()))
		{
			final TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.Typeface);

			if (array != null)
			{
				setTypeface(array.getInt(R.styleable.Typeface_custom_typeface, 0));
				array.recycle();
			}
		}
	}

	public void setTypeface(int type)
	{
		String value = null;
		
		switch (type)
		{
		case NEW_JUNE_BOLD:
			value = getContext().getString(R.string.newjunebold);
			break;
		case NEW_JUNE_BOOK:
			value = getContext().getString(R.string.newjunebook);
			break;
		default:
			value = getContext().getString(R.string.newjunemedium);
			break;
		}
		
		// The file name comes from a string resource and is looked up under the fonts/ asset
		// folder.
		Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + value);
		setTypeface(typeface);
	}
}
