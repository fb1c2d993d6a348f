package com.googlecode.tesseract.android;

public class CharChoice {

	public String []choices;
	public double []confidences;

	public int size(  ){
		return this.choices.length;
	}

	/**
	  * Remove the choices with confidence lower than the treshold
	  * @param confidencethreshold
	  * @return the reduced CharChoice
	  */
	public CharChoice trim( double confidencethreshold ){
		// find out the index of the valid choices
		int []index = new int [ this.size(  ) ];
		int n = 0;
		for( int i = 0; i < this.size(  ); i++ ){
			if( confidences [ i ] > confidencethreshold ){
				index [ n++ ] = i;
			}
		}

		// shift the choices to eliminate invalid choices
		CharChoice trimmed = new CharChoice(  );
		trimmed.choices = new String [ n ];
		trimmed.confidences = new double [ n ];

		for( int i = 0; i < n; i++ ){
			trimmed.choices[ i ] = this.choices[ index[ i ] ];
			trimmed.confidences[ i ] = this.confidences[ index[ i ] ];
		}

		return trimmed;
	}

	@Override
	public String toString(  ){
		if( this.choices.length == 1 ){
			return this.choices[ 0 ];
		}else if( this.choices.length > 1 ){
			StringBuffer buf = new StringBuffer(  );
			buf.append( "{" );
			buf.append( this.choices[ 0 ] );
			for( int i = 1; i < this.choices.length; i++ ){
				buf.append( "," );
				buf.append( this.choices[ i ] );
			}
			buf.append( "}" );
			return buf.toString(  );
		}
		return "";
	}
}
