package br.com.elnoza.integrador.utils;

/**
 * A origem dos servidores: a propriedade de sistema {@code integrador.servidor} (ex.:
 * {@code http://127.0.0.1:8080}), sem valor por padrão, quando cada URL fica como está. Com valor,
 * cada URL de servidor do app e das bibliotecas vai para essa origem, com o caminho mantido; os
 * endereços de websocket (ws/wss, ou só o host, como o padrão do SDK) vão para a porta seguinte.
 */
public final class Servidor {

    public static final String PROPRIEDADE = "integrador.servidor";

    private Servidor() {
    }

    public static String url(String url) {
        String origem = System.getProperty(PROPRIEDADE);
        if (origem == null || origem.isEmpty()) {
            return url;
        }
        int esquema = url.indexOf("://");
        int fim = url.indexOf('/', esquema < 0 ? 0 : esquema + 3);
        String caminho = fim < 0 ? "" : url.substring(fim);
        if (esquema < 0 || url.startsWith("ws")) {
            int porta = origem.lastIndexOf(':');
            origem = "ws" + origem.substring(origem.indexOf(':'), porta + 1)
                    + (Integer.parseInt(origem.substring(porta + 1)) + 1);
        }
        return origem + caminho;
    }
}
