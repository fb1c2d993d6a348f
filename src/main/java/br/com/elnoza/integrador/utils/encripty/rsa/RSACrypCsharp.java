/*
 * Loads an RSA public key from an XML raw resource and prepares encryption with it. The
 * constructor reads the resource into a string and parses it into a DOM document. It then passes
 * the modulus and exponent strings read from that document to the inherited openPublicKey, which
 * builds the key and cipher that encrypt uses. The document must therefore be parsed before either
 * getter runs.
 */
package br.com.elnoza.integrador.utils.encripty.rsa;

import android.content.res.Resources;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.utils.InputStreamUtil;
import br.com.elnoza.integrador.utils.encripty.rsa.exception.RSAException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RSACrypCsharp extends RSACrypt {

	private Document document;

	public RSACrypCsharp() throws RSAException, Resources.NotFoundException, IOException, SAXException, ParserConfigurationException {

		InputStream inputStream = IntegradorApplication.getInstance().getResources().openRawResource(R.raw.rsa_public);
		String xml = InputStreamUtil.getString(inputStream);
		
		try {
			this.document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		this.openPublicKey(getModulus() , getExpoent());
	}

	@Override
	public String getModulus() {
		// item(0) is the root element. Child indices 1 and 3 pick its first two elements when a
		// whitespace text node sits before each of them.
		return document.getChildNodes().item(0).getChildNodes().item(1).getTextContent().trim();
	}

	@Override
	public String getExpoent() {
		return document.getChildNodes().item(0).getChildNodes().item(3).getTextContent().trim();
	}

	@Override
	public String getCipherType() {
		return "RSA/ECB/PKCS1PADDING";
	}
}
