/*
 * Supplies an identifier of 8 random bytes from a SHA1PRNG SecureRandom, discarding the first four
 * bytes drawn; a new generator is created on every call.
 */
package br.com.quatelio.seguranca.idvirtual.android;

import br.com.quatelio.seguranca.idvirtual.common.UniqueProvider;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class GetUniqueAndroid implements UniqueProvider {


    @Override
    public byte[] GetId() throws NoSuchAlgorithmException {

		byte[] uniqueId = new byte[8];
        byte[] trash = new byte[4];
        SecureRandom srand = SecureRandom.getInstance("SHA1PRNG");
        srand.nextBytes(trash);
        srand.nextBytes(uniqueId);
								
		return  uniqueId;
	}

}
