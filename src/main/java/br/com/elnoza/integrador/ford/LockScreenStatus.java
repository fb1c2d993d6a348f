package br.com.elnoza.integrador.ford;

/**
 * Enum para guardar informações sobre a tela de bloqueio
 */
public enum LockScreenStatus {
	REQUIRED,
    OPTIONAL,
    OFF
}
