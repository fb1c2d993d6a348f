package br.com.elnoza.kit.oauth.model;

/**
 * Credencial de acesso às consultas (saldo, extratos, cartões) obtida no login: o token de acesso
 * e o id da sessão, que as tarefas do kit enviam nos cabeçalhos access-token e id.
 */
public class AccessTokenResponse {

    private final String accessToken;
    private final String sessionId;

    public AccessTokenResponse(String accessToken, String sessionId) {
        this.accessToken = accessToken;
        this.sessionId = sessionId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getSessionId() {
        return sessionId;
    }
}
