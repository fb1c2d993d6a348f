package br.com.elnoza.integrador.account.obj;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Estado do login por digital de uma chave de segurança (perfil do token), ligada pelo número de
 * série (ref). status 1 = digital ativa, 0 = recusada, null = ainda não perguntado; password é o
 * PIN cifrado.
 */
@DatabaseTable(tableName = "b")
public class StatusSecurityKey {

    // COLUMNS FROM DATABASE
    public static final String ID = "_b";
    public static final String REF = "c";
    public static final String PASSWORD = "d";
    public static final String STATUS = "e";
    public static final String NOME = "f";

    @DatabaseField(columnName = ID, generatedId = true)
    private Long id;

    @DatabaseField(canBeNull = false, columnName = REF)
    private String ref;

    @DatabaseField(canBeNull = true, columnName = PASSWORD)
    private String password;

    @DatabaseField(canBeNull = true, columnName = STATUS)
    private Integer status;

    @DatabaseField(canBeNull = true, columnName = NOME)
    private String name;

    public Long getId() {
        return id;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
