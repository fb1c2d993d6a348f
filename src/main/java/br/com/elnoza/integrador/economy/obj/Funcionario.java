package br.com.elnoza.integrador.economy.obj;

/**
 * Um funcionário de uma equipe da tela "Quem somos": nome e cargo (opcional).
 */
public class Funcionario {

    private String nome;
    private String cargo;

    public String getNome() {
        return nome;
    }

    public String getCargo() {
        return cargo;
    }
}
