package br.com.elnoza.integrador.economy.obj;

/**
 * Uma equipe da tela "Quem somos": nome e funcionários.
 */
public class Equipe {

    private String nome;
    private Funcionario[] funcionarios = new Funcionario[]{};

    public String getNome() {
        return nome;
    }

    public Funcionario[] getFuncionarios() {
        return funcionarios;
    }
}
