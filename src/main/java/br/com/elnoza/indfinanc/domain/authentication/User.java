/*
 * Gson fills privateKey from PRIVATEKEY, while deviceID and encryptedKey map under their own field
 * names.
 */
package br.com.elnoza.indfinanc.domain.authentication;

import com.google.gson.annotations.SerializedName;

public class User {

	@SerializedName("PRIVATEKEY")
	public String privateKey;
	
	public String deviceID;
	public String encryptedKey;

}
