package br.com.elnoza.integrador.ford;

/**
 * Comandos do módulo SYNC: os de menu/voz (ATM, RECHARGE) e os botões de tela (SOFT_*), cada um
 * com o id enviado ao painel e o nome mostrado.
 */
public enum Command {
    ATM(1, "Localizar BDN"),
    RECHARGE(2, "Recarga celular"),
    SOFT_ATM(101, "BDN"),
    SOFT_RECHARGE(102, "Recarga"),
    SOFT_CANCEL(103, "Cancelar"),
    SOFT_VOLTAR(104, "Voltar");

    private final Integer id;
    private final String name;

    Command(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    public Integer getID() {
        return id;
    }

    public String getName() {
        return name;
    }
}
