/*
 * Checks a CMC7 reading and returns a validation of the implementation's type.
 */
package br.com.quatelio.chequeocr2;

import br.com.quatelio.cmc7.CMC7;

public interface CMC7Validator<V extends CMC7Validation>
{
	V validate(CMC7 cmc7);
}
