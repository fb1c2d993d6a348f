/*
 * An EditText that takes its font like the other typeface views and, when a boolean attribute is
 * set, becomes a search field with a search icon on the left and a clear icon on the right. The
 * clear icon's visibility follows a mode held in bounds, fixed here to "editing", which shows it
 * only while the field holds text. A touch listener clears the text when the icon is tapped, and a
 * TextWatcher recomputes the icon after every change, including that clearing.
 */
package br.com.elnoza.integrador.ui.font;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import br.com.elnoza.integrador.R;

public class TypefaceEditText extends EditText
{
	public static final int NEW_JUNE_BOLD	= 1;
	public static final int NEW_JUNE_BOOK	= 2;
	public static final int NEW_JUNE_MEDIUM	= 3;
	
	public TypefaceEditText(Context context)
	{
		super(context);
		init();
	}

	public TypefaceEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(attrs);
	}

	public TypefaceEditText(Context context, AttributeSet attrs, int defStyle)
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
		if ((attrs != null) && (!isInEditMode()))
		{
			final TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.Typeface);

			if (array != null)
			{
				// Reads the boolean at index 1 of the Typeface styleable array; it has to be read
				// before the recycle below.
				boolean clear = array.getBoolean(1, false);
				
				setTypeface(array.getInt(R.styleable.Typeface_custom_typeface, 0));
				array.recycle();
				
				if (clear)
				{
					// Both are fixed, so among the mode branches below only the "editing" ones and
					// the right-hand position ever run.
					final String position = "right";
					final String bounds = "editing";
					
					setOnEditorActionListener(new OnEditorActionListener()
					{
						@Override
						public synchronized boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
						{
							// Returns true, consuming the event, only for an Enter key-down;
							// editor actions arriving without a key event return false and keep
							// their default handling.
							return(event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
						}
					});

					// The field is treated as empty at setup, so in "editing" mode the clear icon
					// starts hidden: text equals "" and drawable becomes null.
					final String text = "";
					final Drawable clearIcon = getResources().getDrawable(R.mipmap.ic_clear);
					
			        setHeight(clearIcon.getIntrinsicHeight());
			        // setCompoundDrawables uses the bounds already set on each drawable, so they
			        // are set before the icons are attached.
			        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
			        
					Drawable drawable;

					if (bounds.equals("never"))
					{
						drawable = null;
					}
					else if (bounds.equals("always"))
					{
						drawable = clearIcon;
					}
					else if (bounds.equals("editing"))
					{
						drawable = text.equals("") ? null : clearIcon;
					}
					else if (bounds.equals("unlessEditing"))
					{
						drawable = text.equals("") ? clearIcon : null;
					}
					else
					{
						drawable = null;
					}
					
			        final Drawable searchIcon = getResources().getDrawable(android.R.drawable.ic_search_category_default);
			        
			        // The search icon takes the clear icon's size so both sides match.
			        searchIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
			        setCompoundDrawables(searchIcon, null, position.equals("right") ? drawable : null, null);
			        setOnTouchListener(new OnTouchListener()
			        {
			            // Clears the text when the clear icon is tapped
			            @Override
			            public boolean onTouch(View v, MotionEvent event)
			            {
			                // Index 0 is the left drawable and 2 the right; with position "right"
			                // this reads the clear icon slot, which is null while the field is
			                // empty, so taps then do nothing.
			                Drawable drawable = getCompoundDrawables()[position.equals("left") ? 0 : 2];
			                
			                if (drawable != null && event.getAction() == MotionEvent.ACTION_UP)
			                {
			                    // Hit test on the icon area at the right edge: with a width of
			                    // 400, right padding 10 and a 48-pixel icon, only an x above 342
			                    // counts.
			                    if ((position.equals("left") && event.getX() < getPaddingLeft() + clearIcon.getIntrinsicWidth()) || (position.equals("right") && event.getX() > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()))
			                    {
			                        Drawable rightIcon;
			                        
			                        if (bounds.equals("never"))
			                        {
			                            rightIcon = null;
			                        }
			                        else if (bounds.equals("always"))
			                        {
			                            rightIcon = clearIcon;
			                        }
			                        else if (bounds.equals("editing"))
			                        {
			                            // After clearing, the field is empty, so "editing" mode
			                            // hides the icon.
			                            rightIcon = null;
			                        }
			                        else if (bounds.equals("unlessEditing"))
			                        {
			                            rightIcon = clearIcon;
			                        }
			                        else
			                        {
			                            rightIcon = null;
			                        }
			                        
		                            // setText("") also fires onTextChanged below, which recomputes
		                            // the same icon from the now empty text.
		                            setText("");
		                            setCompoundDrawables(searchIcon, null, position.equals("right") ? rightIcon : null, null);
			                    }
			                }
			                
			                // Returns false so the EditText still handles the touch itself, such
			                // as placing the cursor and taking focus.
			                return(false);
			            }
			        });
			        
			        addTextChangedListener(new TextWatcher()
			        {
			            @Override
			            public void onTextChanged(CharSequence s, int start, int before, int count)
			            {
			                Drawable rightIcon;
			                
			                if (bounds.equals("never"))
			                {
			                    rightIcon = null;
			                }
			                else if (bounds.equals("always"))
			                {
			                    rightIcon = clearIcon;
			                }
			                else if (bounds.equals("editing"))
			                {
			                    // Shows the clear icon once the field has any text; for example,
			                    // typing "a" makes it appear and deleting it hides it again.
			                    rightIcon = getText().toString().equals("") ? null : clearIcon;
			                }
			                else if (bounds.equals("unlessEditing"))
			                {
			                    rightIcon = getText().toString().equals("") ? clearIcon : null;
			                }
			                else
			                {
			                    rightIcon = null;
			                }
			                
			                setCompoundDrawables(searchIcon, null, position.equals("right") ? rightIcon : null, null);
			            }
			            
			            @Override
			            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			            
			            @Override
			            public void afterTextChanged(Editable s) {}
			        });
				}
			}
		}
	}

	/**
	 * Same mapping as the other typeface views: 1 gives bold, 2 gives book, and any other code
	 * gives medium.
	 */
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
		
		Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + value);
		setTypeface(typeface);
	}
}
