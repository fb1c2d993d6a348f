/*
 * A Button whose font is loaded from the app's assets, chosen by the custom_typeface attribute of
 * the Typeface styleable when the view is inflated from XML. Values 1 and 2 pick the bold and book
 * font names from string resources, and anything else, including the 0 used when the attribute is
 * missing, picks medium.
 */
package br.com.elnoza.integrador.ui.font;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import br.com.elnoza.integrador.R;

public class TypefaceButton extends Button
{
	public static final int NEW_JUNE_BOLD	= 1;
	public static final int NEW_JUNE_BOOK	= 2;
	public static final int NEW_JUNE_MEDIUM	= 3;
	
	public TypefaceButton(Context context)
	{
		super(context);
		// Without attributes, init does nothing, so a Button built in code keeps the platform
		// font.
		init();
	}

	public TypefaceButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(attrs);
	}

	public TypefaceButton(Context context, AttributeSet attrs, int defStyle)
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
		// Skipped in the layout editor's preview, where isInEditMode is true.
		if ((attrs != null) && (!isInEditMode()))
		{
			final TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.Typeface);

			if (array != null)
			{
				String value = null;
				
				switch (array.getInt(R.styleable.Typeface_custom_typeface, 0))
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
				
				// The file name comes from a string resource and is looked up under the fonts/
				// asset folder.
				Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + value);
				setTypeface(typeface);
				array.recycle();
			}
		}
	}
}
