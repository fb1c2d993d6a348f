package com.elnoza.ciandt.gms.samples.vision.face.task;

/**
 * Enum correspondente aos possíveis erros lançados durante o processamento do PDF
 */
public enum DetectBarcodeError {
    /**
     * Código de barra não foi localizado após a conversão do PDF para BITMAP
     * utilizando todas as ampliações do BITMAP
     */
    NoBarcodeDetect,

    /**
     * Mais de um código de barra foi localizado no BITMAP
     */
    SeveralBarcodeDetect,
    /**
     * Documento PDF não é valido
     */
    InvalidPDF,

    /**
     * Documento PDF necessita de senha para conversão para BITMAP
     */
    PasswordRequired,

    /**
     * Documento PDF possui mais de uma pagina
     */
    PagesExceeded,

    /**
     * Armazenamento do device abaixo do nível aceitável
     */
    LowStorage,
}
