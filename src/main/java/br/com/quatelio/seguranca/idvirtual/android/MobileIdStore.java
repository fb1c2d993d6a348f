package br.com.quatelio.seguranca.idvirtual.android;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.quatelio.seguranca.idvirtual.common.PersistenceProvider;
import br.com.quatelio.util.Base64;

/**
 * Este provedor implementa a persitencia do identificador do dispositivo móvel.
 * 
 */
public class MobileIdStore implements PersistenceProvider {
	private Context context;
	private SharedPreferences preferences;
	private static final String prefsName = "SCPIDMOB";
	private static final String mobileIdKey = "MOBID";
	
	/** 
	 * @param context
	 *  Contexto do componente utilizado.
	 *  
	 */
	public MobileIdStore(Context context) {
		this.context = context;
		preferences = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	@Override
	public byte[] getMobileId() {
		// Returns null when no id was stored. Otherwise the stored text is passed through
		// Base64.decode, to pair with the Base64.encode in setMobileId.
		String mobileId = preferences.getString(mobileIdKey, null);
		if (mobileId != null)
			return Base64.decode(mobileId);
		else
			return null;
	}
	

	@Override
	public void setMobileId(byte[] mobileId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(mobileIdKey, new String(Base64.encode(mobileId)));
        // commit() writes to storage before it returns.
        editor.commit();
	}    
}
