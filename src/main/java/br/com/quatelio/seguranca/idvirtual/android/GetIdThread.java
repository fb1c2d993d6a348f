/*
 * Lets MobileIdGenerator.generate run on another thread: the constructor stores the generator and
 * callback, and each call to run invokes generate with that callback.
 */
package br.com.quatelio.seguranca.idvirtual.android;

import br.com.quatelio.seguranca.idvirtual.common.GeneratorCallback;
import br.com.quatelio.seguranca.idvirtual.common.MobileIdGenerator;

public class GetIdThread implements Runnable {

	private MobileIdGenerator generator;
	private GeneratorCallback callback;
	private boolean started = false;

	public GetIdThread (MobileIdGenerator generator, GeneratorCallback generatorCallback) {

		this.generator = generator;
		this.callback = generatorCallback;

	}

	@Override
	public void run() {
		generator.generate(callback);
	}

}
