/*
 * Shared constants for the cheque deposit feature: keys for passing and storing state, image sizes
 * and date formats. As interface fields they are implicitly static and final, so every class that
 * implements the interface sees them unqualified. The terms manager reads and writes the
 * terms-accepted key as a boolean in the default shared preferences.
 */
package br.com.elnoza.integrador.account.access.depositocheque;

import java.text.SimpleDateFormat;

/**
 * Constantes comuns a todas as classes do projeto
 * 
 * 
 */
public interface Constantes {

	public static final String GOOGLE_PHOTOS_PROVIDER = "com.google.android.apps.photos.contentprovider";
	public static final String KEY_CHEQUE = "Cheques";
	public static final String KEY_CHEQUE_NOVO = "ChequeNovo";
	public static final String KEY_MODO_ENVIO = "ModoEnvio";
	public static final String KEY_RETIFICADOR_BINARIZADOR_ID_IMAGEM_BINARIZADA = "RetBinIdImgBin";
	public static final String KEY_RETIFICADOR_BINARIZADOR_ID_IMAGEM_RETIFICADA = "RetBinIdImgRet";
	public static final String KEY_RETIFICADOR_BINARIZADOR_IMAGEM_RETIFICADA = "RetBinImgRet";
	public static final String KEY_RETIFICADOR_BINARIZADOR_IMAGEM_MINIATURA = "RetBinIdImgMin";
	public static final String KEY_CROPPER_IMG_CROPPED = "CropperImgCropped";
	public static final String KEY_CHEQUES_SELECIONADOS = "ChequesSelecionados";
	public static final String KEY_FOTO_CHEQUE_POPUP_ESTADO = "EstadoFotoPopup";
	public static final String KEY_FOTO_CHEQUE_POPUP_IMG_FRENTE = "FotoFrente";
	public static final String KEY_FOTO_CHEQUE_POPUP_IMG_VERSO = "FotoVerso";
	public static final String KEY_TERMOS_ACEITOS = "DepositoChequeTermosAceitos";
	/**
	 * Equals IMG_WIDTH divided by IMG_HEIGHT (1368 / 592 ≈ 2.3108), so if either size changes this
	 * value must change with it.
	 */
	public static final float ASPECT_RATIO = 2.3108108f;
	public static final float DPI = 200f;
	public static final SimpleDateFormat sdf = new SimpleDateFormat(
			"dd/MM/yyyy HH:mm:ss");
	
	/**
	 * The quoted text is output literally, spaces included, between the date and the time.
	 */
	public static final SimpleDateFormat sdfAlias = new SimpleDateFormat("dd/MM/yyyy ', às ' HH:mm:ss");
	
	public static final int RETURN_HOME = -300;
	
	
	public static final int THUMBNAIL_HEIGHT = 70;
	public static final int IMG_WIDTH = 1368;
	public static final int IMG_HEIGHT = 592;

}
