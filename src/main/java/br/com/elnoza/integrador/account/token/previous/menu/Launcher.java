/*
 * An immutable menu entry that pairs an int action code with a display name and an icon, all set
 * in the constructor. The five constants name profile-action codes, and LauncherBuilder creates an
 * entry with code 16.
 */
package br.com.elnoza.integrador.account.token.previous.menu;

import android.graphics.drawable.Drawable;

public class Launcher {
	
	public static final int CRIAR_PERFIL = 0x00000101;
	public static final int EXCLUIR_PERFIL = 0x00000102;
	public static final int RENOMEAR = 0x00000104;
	public static final int ALTERAR_PIN = 0x00000110;
	public static final int RESSINCRONIZAR = 0x00000108;
	
	private String nome;
	private int token;
	private Drawable icon;
	
	
	
	public Launcher(int token, String nome, Drawable icon) {
		this.token = token;
		this.nome = nome;
		this.icon = icon;
	}
	public Drawable getIcon() {
		return icon;
	}

	public String getNome() {
		return nome;
	}
	public int getToken() {
		return token;
	}
}
