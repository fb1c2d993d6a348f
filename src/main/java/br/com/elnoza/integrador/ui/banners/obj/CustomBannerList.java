package br.com.elnoza.integrador.ui.banners.obj;

/**
 * Resposta dos banners personalizados: o endereço base das imagens e os banners.
 */
public class CustomBannerList {

    private String baseUrl;
    private CustomBanner[] banners;

    public String getBaseUrl() {
        return baseUrl;
    }

    public CustomBanner[] getBanners() {
        return banners;
    }
}
