/*
 * TextView that chooses one of three asset fonts from the custom_typeface attribute. The font file
 * name comes from string resources and is loaded from assets under fonts/. Built in code without
 * attributes, the view keeps the default font until setTypeface(int) is called.
 */
package br.com.elnoza.integrador.ui.font;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import br.com.elnoza.integrador.R;

public class TypefaceTextView extends TextView
{
	/**
	 * Values of the custom_typeface attribute; when the attribute is absent, the default 0 falls
	 * through to medium.
	 */
	public static final int NEW_JUNE_BOLD	= 1;
	public static final int NEW_JUNE_BOOK	= 2;
	public static final int NEW_JUNE_MEDIUM	= 3;

	public TypefaceTextView(Context context)
	{
		super(context);
	}

	public TypefaceTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(attrs);
	}

	public TypefaceTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(attrs);
	}

	/**
	 * Como em TypefaceButton: a fonte só é aplicada quando inflado com atributos e fora do editor;
	 * o atributo 0 escolhe a fonte.
	 */
	private void init(AttributeSet attrs)
	{
		if ((attrs != null) && (!isInEditMode()))
		{
			final TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.Typeface);

			if (array != null)
			{
				setTypeface(array.getInt(R.styleable.Typeface_custom_typeface, 0));
				// Returns the TypedArray to the system; the value must be read before this call.
				array.recycle();
			}
		}
	}

	/**
	 * 1 selects bold, 2 book, any other value medium.
	 */
	public void setTypeface(int type)
	{
		String value;

		switch (type)
		{
		case NEW_JUNE_BOLD:
			// Only the file name comes from resources; the fonts/ folder prefix is added below.
			value = getContext().getString(R.string.newjunebold);
			break;
		case NEW_JUNE_BOOK:
			value = getContext().getString(R.string.newjunebook);
			break;
		default:
			value = getContext().getString(R.string.newjunemedium);
			break;
		}

		// Loads a new Typeface from assets on each call; nothing is cached between views.
		setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + value));
	}
}
