package br.com.quatelio.seguranca.idvirtual.android;

import br.com.quatelio.seguranca.idvirtual.common.UniqueProvider;
import br.com.quatelio.util.ByteUtils;
import br.com.quatelio.util.StringTokenizer;
import br.com.quatelio.util.URLUTF8Encoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import sec.AesCipher;
import sec.BlockCipher;
import sec.EaxMode;
import sec.Cmac;
import sec.DigestState;
import sec.Kdf;
import sec.DataReader;

/**
 * IDV obtido de um servidor de IDV móvel via HTTP.
 */
public class GetUniqueHttp implements UniqueProvider {
	private String url;
	private DigestState session;
	private int timeOut = 10000;
	
	/**
	 * Construtor.
	 * @param url URL onde o servidor de IDV móvel será invocado.
	 */
	public GetUniqueHttp(String url) {
		this.url = url;
		byte[] random = ByteUtils.random(32);
		session = new DigestState(random);
	}

	/**
	 * Construtor.
	 * @param url URL onde o servidor de IDV móvel será invocado.
	 * @param timeOut tempo limite de conexão e de leitura, em milissegundos.
	 */
	public GetUniqueHttp(String url, int timeOut) {
		this.url = url;
		this.timeOut = timeOut;
		byte[] random = ByteUtils.random(32);
		session = new DigestState(random);
	}

	/**
	 * Converte uma String em array de bytes, onde cada 2 caracteres que compõe o valor hexadecimal da String
	 * serão o conteúdo de um byte.
	 * @param code Código de resposta do servidor.
	 * @param str String a ser transformada em array.
	 * @return Bytes em formato de array.
	 * @throws Exception Código de resposta diferente de sucesso.
	 */
	private static byte[] decodeHex(int code, String str) throws Exception {
		
		switch(code){
		case 0:
			byte[] bts = new byte[str.length() / 2];
			for (int i = 0; i < str.length(); i += 2) {
				bts[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) * 16) + Character.digit(str.charAt(i + 1), 16));
			}
			return bts;
		case 1:
			throw new Exception("1");
		case 2:
		case 3:
		case 4:
			throw new Exception("2");
		case 5:
			throw new Exception("3");
		case 6:
			throw new Exception("4");
		default:
			throw new Exception("5");
		}
	}

    /**
     * Deriva a chave de sessão a partir do nonce da resposta e decifra o conteúdo (EAX).
     */
    private byte[] decryptResponse(byte[] response) throws IOException, GeneralSecurityException {
        if (response == null) {
            return null;
        } else {
            DataReader reader = new DataReader(response);
            byte[] nonceApp = new byte[32];
            reader.read(nonceApp);
            byte[] sealed = new byte[reader.available()];
            reader.read(sealed);

            reader.close();

            DigestState state = session;
            state.output = new byte[32];
            Kdf.derive(state.output, state.input, nonceApp);

            byte[] k = state.output;
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(k, 0, k.length);
            byte[] derivedKey = new byte[md5.getDigestLength()];
            md5.digest(derivedKey, 0, derivedKey.length);

            if (sealed.length - 16 * 8 <= 0) {
                throw new RuntimeException("Input too short: " + sealed.length);
            }
            else {
                byte[] message = new byte[sealed.length - 16 * 8];
                byte[] seed = new byte[96];
                byte[] nonce = new byte[16];
                byte[] tag = new byte[16];
                byte[] encryptionKey = new byte[16];
                byte[] ciphertext = new byte[sealed.length - 16 * 8];

                System.arraycopy(sealed, 0, seed, 0, 96);
                System.arraycopy(sealed, 96, nonce, 0, 16);
                System.arraycopy(sealed, 96 + 16, tag, 0, 16);
                System.arraycopy(sealed, 96 + 16 + 16, ciphertext, 0, ciphertext.length);

                AesCipher aesCiph = new AesCipher();
                EaxMode eax = new EaxMode();

                aesCiph.init(derivedKey, derivedKey.length, BlockCipher.FLAG_PREPARE_DECRYPT);
                Cmac cmac = new Cmac(aesCiph);
                cmac.reset();
                cmac.update(seed, 96);
                cmac.getMac(encryptionKey, 16);

                eax.init(encryptionKey, aesCiph);
                if (!eax.decrypt(nonce, ciphertext, ciphertext.length, tag, message)){
                    message = null;
                }

                return message;
            }
        }
    }

	/**
	 * Analisa a resposta tratada do servidor de IDV móvel e identifica os seus componentes.
	 * @param str Resposta em formato de String.
	 * @return Array de Objects onde a primeira posição é o código de resposta e a outra é o id requerido.
	 * @throws Exception String mal formatada.
	 */
	private static Object[] parseResponse(String str) throws Exception {
		StringTokenizer st = new StringTokenizer(str, ';');
		String[] tok = new String[4];
		int i=0;
		while (st.hasMoreTokens()) {
			if (i + 2 > tok.length) {
				throw new Exception("5");
			}
			StringTokenizer st2 = new StringTokenizer(st.nextToken(), '=');
			tok[i++] = st2.nextToken(); 
			tok[i++] = st2.nextToken();
		}
		try {
			return new Object[] {new Integer(tok[1]), tok[3]};
		} catch (final NumberFormatException e) {
			throw new Exception("5");
		}
	}

    @Override
    public byte[] GetId() throws Exception {

		byte[] promise;
		try {
            byte[] publicKey = session.work;
            String puk;
            if (publicKey == null) {
                puk = null;
            } else {
                // chave pública em hexadecimal maiúsculo
                StringBuffer buffer = new StringBuffer(publicKey.length * 2);
                for (int i = 0; i < publicKey.length; i++) {
                    byte b = publicKey[i];
                    buffer.append("0123456789ABCDEF".charAt((b & 0xf0) >> 4))
                            .append("0123456789ABCDEF".charAt(b & 0xf));
                }
                puk = buffer.toString();
            }
			String params = "PUBK=" + URLUTF8Encoder.encode(puk);

            HttpURLConnection connection = (HttpURLConnection) (new URL(url + "?" + params)).openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            connection.setConnectTimeout(timeOut);
            connection.setReadTimeout(timeOut);
			connection.setDoInput(true);

			InputStream in = null;
			byte[] data;
			try {
				in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
				data = out.toByteArray();
			} finally {
				if (in != null) {
					in.close();
				}
				connection.disconnect();
			}

			String resp = new String(data, "UTF-8");
            
            Object result[] = parseResponse(resp.toString());
            int code = ((Integer) result[0]).intValue();
            switch (code) {
            case 0:
                promise = decryptResponse(ByteUtils.hexToByteArray((String) result[1]));
                break;
            case 1:
                throw new Exception("1");
            case 2:
            case 3:
            case 4:
                throw new Exception("2");
            case 5:
                throw new Exception("3");
            case 6:
                throw new Exception("4");
            default:
                throw new Exception("5");
            }
			} catch (final Exception e) {
				e.printStackTrace();
				throw e;
			}

		return promise;
	}
	
	public void setTimeOut(int mSeconds){
	    this.timeOut = mSeconds;
	}
	
}
