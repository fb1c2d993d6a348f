package br.com.elnoza.kit.inovabra.model;

import com.google.gson.annotations.SerializedName;

/**
 * Resposta da consulta de saldo: o cabeçalho da conta (herdado) e o resumo dos saldos, valores
 * vinculados, investimentos e limites.
 */
public class BalanceAccResponse extends GeneralAccountInfo {

    @SerializedName("resumo")
    private Summary summary;

    public Summary getSummary() {
        return summary;
    }
}
