/*
 * Wraps one shared MobileIdGenerator set up with the Android unique-id, persistence and
 * device-info providers. Callers build it once with a Context, add the nonce URL and the callback,
 * and then call GenerateId, which passes the stored callback to generate.
 */
package br.com.elnoza.integrador.utils;

import android.content.Context;
import android.support.annotation.NonNull;

import br.com.quatelio.seguranca.idvirtual.android.DeviceInfoAndroid;
import br.com.quatelio.seguranca.idvirtual.android.GetUniqueAndroid;
import br.com.quatelio.seguranca.idvirtual.android.HttpNonceProvider;
import br.com.quatelio.seguranca.idvirtual.android.MobileIdStore;
import br.com.quatelio.seguranca.idvirtual.common.GeneratorCallback;
import br.com.quatelio.seguranca.idvirtual.common.MobileIdGenerator;

public class MobileIdHelper {

    private MobileIdGenerator generator;
    private GeneratorCallback callback;
    private static MobileIdHelper instance;

    protected MobileIdHelper(Context context) {
        generator = MobileIdGenerator.build()
                .setUniqueProvider(new GetUniqueAndroid())
                .setPersistenceProvider(new MobileIdStore(context))
                .setDeviceInfo(new DeviceInfoAndroid(context));

    }

    public static MobileIdHelper build(Context context){
        // Only the first build uses its Context; later calls return the existing instance
        // unchanged.
        if(instance == null) {
            instance = new MobileIdHelper(context);
        }
        return instance;
    }

    public MobileIdHelper setUrlNonce(@NonNull String urlNonce){
        // Sets an HTTP nonce provider for this URL on the shared generator, with 20000 as its
        // second argument.
        generator.setNonceProvider(new HttpNonceProvider(urlNonce, 20000));
        return this;
    }

    public MobileIdHelper setCallback(GeneratorCallback callback){
        this.callback = callback;

        return this;
    }

    public static MobileIdHelper getInstance() {
       return instance;
    }

    public void GenerateId(){
        generator.generate(callback);
    }

}
