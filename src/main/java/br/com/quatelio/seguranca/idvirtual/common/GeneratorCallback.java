package br.com.quatelio.seguranca.idvirtual.common;

/**
 * Essa interface fornece meios para a interação assíncrona da biblioteca. Os métodos desta
 * interface podem ser executados em thread separada.
 * 
 */
public interface GeneratorCallback {
	/**
	 * Este método é executado quando a tarefa é realizada com sucesso, devolvendo um 
	 * código OTP válido.
	 * 
	 * @param otp
	 *  Arranjo de bytes representando o código OTP.
	 *  
	 * @param urlComplement
	 *  URL/Tag que foi fornecida pelo servidor, e que deve ser passada para o servidor novamente
	 *  para autenticação.
	 */
	void completed(byte[] otp, String urlComplement);
	
	/**
	 * Este método é executado na ocorrência de erros.
	 * 
	 * @param message
	 *  Mensagem informativa com o motivo do erro.
	 */
	void error(String message);
}
