package br.com.elnoza.integrador.ui.banners.obj;

/**
 * Banner personalizado para o cliente: além dos campos comuns, o código da imagem (ic), usado
 * para montar o endereço da imagem, e o nome do usuário mostrado na legenda.
 */
public class CustomBanner extends BannerBase {

    private String ic;
    private String user;

    public String getIc() {
        return ic;
    }

    public String getUser() {
        return user;
    }
}
