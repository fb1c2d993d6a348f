/*
 * Uploads one cheque to a server as a multipart POST holding the CMC7 text, TIFF files for the
 * front and back, the envelope number and a SHA-256 hash over those values. The constructor sets
 * up one HttpClient with the user agent and timeout. enviaCheque loads the stored images from the
 * data source and converts each side to TIFF through a temporary file. It then posts the request
 * and hands the reply to parseResponse. Each outcome, including every failure, is returned as a
 * ResultEnvioCheque carrying the cheque's CMC7 rather than thrown.
 */
package br.com.elnoza.integrador.account.access.depositocheque.envio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import br.com.elnoza.integrador.account.access.depositocheque.dados.ChequeVO;
import br.com.elnoza.integrador.account.access.depositocheque.dados.DepositoChequeDataSource;
import br.com.elnoza.integrador.account.access.depositocheque.util.AndroidUtility;
import br.com.quatelio.img.tiff.BinaryTiffSaver;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class EnvioChequeHttpRequest {
	
	/**
	 * Written as both resolution arguments of every TIFF produced here.
	 */
	private static final int FEBRABAN_DPI = 200;
	
	/**
	 * Created once in the constructor and reused for every enviaCheque call on this instance.
	 */
	private HttpClient httpClient;
	private String urlPost;
	/**
	 * Appended to every post URL as the CTRL query parameter.
	 */
	private String ctrl;
	private String numEnvelope;
	private DepositoChequeDataSource dataSource;
	
	public EnvioChequeHttpRequest(String ctrl, String numEnvelope, String urlPost, 
			int timeout, DepositoChequeDataSource dataSource, String userAgent){
		this.urlPost= urlPost;
        this.ctrl = ctrl;
        this.numEnvelope = numEnvelope;
        this.dataSource = dataSource;

        // HttpClient reads both timeouts in milliseconds, and a value of 0 means no timeout, so
        // the default of EnvioChequeTask.getTimeout passes through as unlimited.
        HttpParams httpParameters = new BasicHttpParams();
        httpParameters.setParameter (CoreProtocolPNames.USER_AGENT, userAgent);
        int timeoutConnection = timeout;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = timeout;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        httpClient = new DefaultHttpClient(httpParameters);

    }
	
	/**
	 * The hash is fed in the same order the fields are added: CMC7, front TIFF bytes, back TIFF
	 * bytes, then the envelope number. Reordering either the hash updates or the form fields
	 * changes the digest sent. A missing or undecodable image returns an error code before any
	 * network call.
	 */
	public ResultEnvioCheque enviaCheque(ChequeVO cheque, Context ctx){
		// Declared outside the try so the catch block can still report the CMC7; it stays "" if
		// reading the OCR value fails.
		String cmc7 = "";
		try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            
            HttpPost post = new HttpPost(urlPost+"?CTRL="+ctrl);
            
            MultipartEntityBuilder mb = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

			cmc7 = cheque.getCmc7OCR().toString();
            mb.addTextBody("CMC7", cmc7);
            digest.update(cmc7.getBytes("UTF-8"));

            // The binarized bytes become the TIFF pixels. The rectified image below is decoded
            // only to learn the width and height.
            byte[] imagemBinarizada = dataSource.getImagem(cheque.getIdImagemFrenteBin()); 
            if ( imagemBinarizada == null ){
            	return new ResultEnvioCheque(cmc7, 
            			ResultEnvioCheque.ERROR_INVALID_FEBRABAN_IMG_FRENTE, "imgFrente: Imagem binaria n\u00e1o encontrada.");	
            }
            byte[] imagemRet = dataSource.getImagem(cheque.getIdImagemFrente());
            if ( imagemRet == null ){
            	return new ResultEnvioCheque(cmc7, 
            			ResultEnvioCheque.ERROR_INVALID_FEBRABAN_IMG_FRENTE, "imgFrente: Imagem retificada n\u00e1o encontrada.");	
            }
            Bitmap imagemBmp =  BitmapFactory.decodeByteArray(imagemRet, 0, imagemRet.length);
            if ( imagemBmp == null )	{
            	return new ResultEnvioCheque(cmc7, 
            			ResultEnvioCheque.ERROR_INVALID_FEBRABAN_IMG_FRENTE, "imgFrente: erro decodificando imagem retificada.");	
            }
            // The binarized array is converted using these dimensions, so the binarized and
            // rectified images of a side are assumed to be the same size.
            int w = imagemBmp.getWidth();
            int h = imagemBmp.getHeight();
            // The bitmap's pixel memory is released as soon as its size is known.
            imagemBmp.recycle();
            // Any non-zero return from the saver is treated as failure. Both sides use the same
            // temporary path, so the front file must be read and deleted before the back is
            // written.
            if ( BinaryTiffSaver.saveBinaryImageAsTiff(ctx.getFilesDir().getAbsolutePath()+"/temp_cheque.tiff", 
            		AndroidUtility.byteArrayToBooleanArray(imagemBinarizada, (byte)0), w, h, false, 
					2, FEBRABAN_DPI, FEBRABAN_DPI) != 0)	{
    			Log.d("FEBRABAN", "Foto n"+(char)65533+"o atende requisitos para arquivos TIFF.");
    			return new ResultEnvioCheque(cmc7, ResultEnvioCheque.ERROR_INVALID_FEBRABAN_IMG_FRENTE, "imgFrente: Problema ao gerar arquivo de imagem.");
    		}
            
            // The whole TIFF is read into memory and replaces the binarized array, so the upload
            // and the hash use the encoded file bytes, not the raw pixels.
            File f = new File(ctx.getFilesDir().getAbsolutePath()+"/temp_cheque.tiff");
            int fileLen = (int) f.length();
            FileInputStream fis = new FileInputStream(f);
            try {
            imagemBinarizada = new byte[fileLen];       
            fis.read(imagemBinarizada);
            } finally {
            fis.close();
            }
            // The temporary file is removed so the back side starts from a fresh path.
            new File(ctx.getFilesDir().getAbsolutePath()+"/temp_cheque.tiff").delete();
            
            digest.update(imagemBinarizada);
            mb.addBinaryBody("imgFrente", imagemBinarizada,
                    ContentType.DEFAULT_BINARY, "imgFrente");
            System.gc();
            
            
            // The back side repeats the front's steps, reporting failures as
            // ERROR_INVALID_FEBRABAN_IMG_VERSO.
            imagemBinarizada = dataSource.getImagem(cheque.getIdImagemVersoBin()); 
            if ( imagemBinarizada == null ){
            	return new ResultEnvioCheque(cmc7, 
            			ResultEnvioCheque.ERROR_INVALID_FEBRABAN_IMG_VERSO, "imgVerso: Imagem binaria n\u00e1o encontrada.");	
            }
            imagemRet = dataSource.getImagem(cheque.getIdImagemVerso());
            if ( imagemRet == null ){
            	return new ResultEnvioCheque(cmc7, 
            			ResultEnvioCheque.ERROR_INVALID_FEBRABAN_IMG_VERSO, "imgVerso: Imagem retificada n\u00e1o encontrada.");	
            }
            imagemBmp =  BitmapFactory.decodeByteArray(imagemRet, 0, imagemRet.length);
            if ( imagemBmp == null )	{
            	return new ResultEnvioCheque(cmc7, 
            			ResultEnvioCheque.ERROR_INVALID_FEBRABAN_IMG_VERSO, "imgVerso: erro decodificando imagem retificada.");	
            }
            w = imagemBmp.getWidth();
            h = imagemBmp.getHeight();
            imagemBmp.recycle();
            if ( BinaryTiffSaver.saveBinaryImageAsTiff(ctx.getFilesDir().getAbsolutePath()+"/temp_cheque.tiff", 
            		AndroidUtility.byteArrayToBooleanArray(imagemBinarizada, (byte)0), w, h, false, 
					2, FEBRABAN_DPI, FEBRABAN_DPI) != 0)	{
    			Log.d("FEBRABAN", "Foto n"+(char)65533+"o atende requisitos para arquivos TIFF.");
    			return new ResultEnvioCheque(cmc7, ResultEnvioCheque.ERROR_INVALID_FEBRABAN_IMG_VERSO, "imgVerso: Problema ao gerar arquivo de imagem.");
    		}
            
            f = new File(ctx.getFilesDir().getAbsolutePath()+"/temp_cheque.tiff");
            fileLen = (int) f.length();
            fis = new FileInputStream(f);
            try {
            imagemBinarizada = new byte[fileLen];       
            fis.read(imagemBinarizada);
            } finally {
            fis.close();
            }
            new File(ctx.getFilesDir().getAbsolutePath()+"/temp_cheque.tiff").delete();
            
            digest.update(imagemBinarizada);
            mb.addBinaryBody("imgVerso", imagemBinarizada,
                    ContentType.DEFAULT_BINARY, "imgVerso");
            System.gc();
            
            mb.addTextBody("NUMENVELOPE",numEnvelope);
            digest.update(numEnvelope.getBytes("UTF-8"));
            
            // SHA-256 over CMC7, both TIFF images and the envelope number
            mb.addBinaryBody("hash", digest.digest(), ContentType.DEFAULT_BINARY, "hash");
            
            // The body is read as text whatever the HTTP status, so only its content decides the
            // result.
            post.setEntity(mb.build());
            
            HttpResponse resp = httpClient.execute(post);
         
            String responseText = EntityUtils.toString(resp.getEntity());
            
			return parseResponse(cmc7, responseText);
		} catch (Throwable e) {
			Log.e(EnvioChequeHttpRequest.class.getSimpleName(), "##################################################################################");
			Log.e(EnvioChequeHttpRequest.class.getSimpleName(), "# Throwable error, probally is UnsatisfiedLinkError or NoClassDefFound           #");
			Log.e(EnvioChequeHttpRequest.class.getSimpleName(), "# Message: "+e.getMessage());
			Log.e(EnvioChequeHttpRequest.class.getSimpleName(), "##################################################################################");
			e.printStackTrace();
			return new ResultEnvioCheque(cmc7, ResultEnvioCheque.ERROR_CMC7_POST_HTTP, e.getMessage());
            
		} 		
	}

	/**
	 * Expects exactly two ';'-separated tokens. For example, "0;OK" gives code 0 and message "OK".
	 * "1;a;b", "abc;x" and "0;" each yield ERROR_INVALID_RESP_MSG with the full text as the
	 * message. StringTokenizer skips empty tokens, so "0;" counts as one token.
	 */
	private ResultEnvioCheque parseResponse(String cmc7, String responseText) {
		StringTokenizer st = new StringTokenizer(responseText, ";");
		int cod; String message;
		ResultEnvioCheque resultado;
		
		if ( st.countTokens() != 2 ){
			resultado = new ResultEnvioCheque(cmc7, ResultEnvioCheque.ERROR_INVALID_RESP_MSG, responseText);	
		}else{
			try {
				cod = Integer.parseInt(st.nextToken());
			} catch (NumberFormatException e) {
				return new ResultEnvioCheque(cmc7,ResultEnvioCheque.ERROR_INVALID_RESP_MSG, responseText );
			}
			message = st.nextToken();
			
			resultado = new ResultEnvioCheque(cmc7, cod, message);
			
		}
		return resultado;
	}
	
}
