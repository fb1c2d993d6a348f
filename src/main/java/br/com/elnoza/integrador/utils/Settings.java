/*
 * Holds the service endpoint addresses the app uses, each passed through Servidor.url either when
 * the class loads (the static ones) or when an instance is built (the rest). Getters return them
 * as stored or, for templates, after String.format fills %s with a string resource read at call
 * time from IntegradorApplication. Formatted results therefore follow the current resources
 * without rebuilding the object. Three flags start false, and LastUpdate starts null until it is
 * set.
 */
package br.com.elnoza.integrador.utils;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.partners.InfosPartner;

import java.util.Date;

public class Settings {

    /**
     * Key name exposed through getLastRecordedAppVersion; this class only returns it and stores
     * nothing under it.
     */
    private static final String LAST_RECORDED_APP_VERSION = "last_recorded_app_version";
    /**
     * Fixed request code handed out by getPlayServicesResolutionRequest.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Used as written; unlike the two static fields below, it is not passed through Servidor.url.
     */
    public static final String URL_FILTER = "https://www.m.bank.example/bcws_filtro/resources/filtro/conta";
    /**
     * Static but not final, computed once when the class is initialized.
     */
    public static String URL_CONFIG = Servidor.url("https://newsletter.bank.example/static_files/Newsletter/mobile/Pf/Configuracao/urls.json");
    public static String HOST_NEWSLETTER_BRADESCO = Servidor.url("http://www.newsletter.bank.example");

    /**
     * Filled in the constructor; templates that contain %s are completed by their getters, and the
     * rest are returned as stored.
     */
    private String base_apps, urlBanners, urlApps, urlConta, urlContaLegado, urlContaLogout,
            urlAppDomain, urlCustomBanners, urlEnvioCheque, urlNonce, urlNonceV2, urlFlagCodigo2d,
            urlToken, urlRedeAtendimentoCheck, urlProdutos, urlServCelularVarejoExclusive,
            urlServCelularPrime, urlEconomiaEmDia, urlQuemSomos, urlTelefonesUteis;

    private String urlRegister, BaseRegister;

    private InfosPartner infosPartner;


    public Date getLastUpdate() {
        return LastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        LastUpdate = lastUpdate;
    }

    /**
     * Stays null until setLastUpdate is called; the constructor does not touch it.
     */
    private Date LastUpdate;

    private String redeAtendimentoDowmnloadUrl, urlTermosDeUso;

    /**
     * All three are set to false in the constructor.
     */
    private boolean videoAtendimento, videoAtendimentoV2, chatAtendimento;

    private String videoManagerLink, chatManagerLink;

    private String pdfTermos;

    private String urlCadastrarDispositivo;

    private String urlValidarContrato;

    private String urlValidarTermo;

    public Settings() {
        base_apps = Servidor.url("https://newsletter.bank.example/static_files/Newsletter/mobile/apps/assets/images/PF/android/");
        urlBanners = Servidor.url("https://www.mobileapp.example/smartphone/app/json/android/integrador/%s/banner.js");
        urlApps = Servidor.url("https://newsletter.bank.example/static_files/Newsletter/mobile/apps/android/%s/PF/apps.json");
        urlConta = Servidor.url("https://www.m.bank.example/mobilev2/android/Login.do");
        urlNonceV2 = Servidor.url("https://www.m.bank.example/mobilev2/LoginIdSessao");
        urlToken = Servidor.url("https://cel.shortlink.example/sd/XXX.iphone");

        urlContaLegado = Servidor.url("https://www.m.bank.example/mobile/android/Login.do");
        // Ends with an empty jsessionid parameter and is returned by its getter with nothing
        // appended.
        urlContaLogout = Servidor.url("https://www.m.bank.example/mobile/android/Logout.do;jsessionid=");
        urlEnvioCheque = Servidor.url("https://www.m.bank.example/mobileUploadImagemCheque/uploadImagemCheque.do");
        urlAppDomain = Servidor.url("https://www.mobileapp.example");
        urlCustomBanners = Servidor.url("https://wspf.bank.example/wsgcm/api/mobile/banners?type=json");
        urlNonce = Servidor.url("https://www.m.bank.example/mobile/LoginIdSessao");
        urlFlagCodigo2d = Servidor.url("https://cel.shortlink.example/sd/bt2c");
        // Ends with an empty timestamp parameter; getUrlRedeAtendimentoCheck returns it as is.
        urlRedeAtendimentoCheck = Servidor.url("https://institucional.bank.example/netredeatendimento/json/retIphone.aspx?timestamp=");
        urlProdutos = Servidor.url("https://www.mobileapp.example/smartphone/App/serv_varejo/default.aspx");
        urlServCelularVarejoExclusive = Servidor.url("https://www.mobileapp.example/smartphone/App/ServCel_Varejo/default.aspx");
        urlServCelularPrime = Servidor.url("https://www.mobileapp.example/smartphone/App/ServCel_Prime/default.aspx");
        urlEconomiaEmDia = Servidor.url("https://www.finance-news.example");
        urlTelefonesUteis = Servidor.url("https://newsletter.bank.example/static_files/Newsletter/mobile/apps/embed/android/telefones.zip");
        redeAtendimentoDowmnloadUrl = Servidor.url("https://newsletter.bank.example/static_files/Newsletter/DBRedeAtendimento/bank_ra.zip");
        urlTermosDeUso = Servidor.url("https://newsletter.bank.example/static_files/Newsletter/netempresa/docs/termoNetEmpresa.html");
        urlQuemSomos = Servidor.url("https://www.mobileapp.example/static_files/Newsletter/mobile/JSON/PF/quem_somos.json");

        videoAtendimento = false;
        videoAtendimentoV2 = false;
        chatAtendimento = false;
        videoManagerLink = Servidor.url("https://wspf.bank.example/AtendimentoDigitalAdmin/api/call/managers/video/%s");
        chatManagerLink = Servidor.url("https://wspf.bank.example/AtendimentoDigitalAdmin/api/call/managers/chat/%s");

        pdfTermos = Servidor.url("https://newsletter.bank.example/static_files/Newsletter/atendimentodigital/termos.pdf");

        urlCadastrarDispositivo = Servidor.url("https://wspf.bank.example/ApiAtendimentoDigital/api/Cliente/CadastrarDispositivo");

        urlValidarContrato = Servidor.url("https://wspf.bank.example/ApiAtendimentoDigital/api/cliente/ValidarContrato");

        urlValidarTermo = Servidor.url("https://wspf.bank.example/ApiAtendimentoDigital/api/Cliente/ValidarAgenciaConta");

        urlRegister =Servidor.url("https://atualizacaocadastral.bank.example/AtualizacaoCadastral/api/v1/Documento/GravarImagem");
        // Base prefix of the same service that urlRegister points into; the two are set
        // independently, so changing one does not update the other.
        BaseRegister = Servidor.url("https://atualizacaocadastral.bank.example/AtualizacaoCadastral/api/v1/");
    }

    public String getBaseApps() {
        return base_apps;
    }

    public String getUrlBanners() {
        // Fills %s with the app_name_id string, so an id of X puts X in the path segment just
        // before banner.js.
        return String.format(urlBanners, getAppNameId());
    }

    public String getUrlApps() {
        // Uses app_name_id_banners, a different resource from the one getUrlBanners uses.
        return String.format(urlApps, getAppNameIdBanners());
    }

    public String getUrlConta() {
        // urlConta contains no %s; String.format ignores the surplus argument and returns the
        // address unchanged. The same holds for getUrlQuemSomos and getUrlTelefonesUteis.
        return String.format(urlConta, getAppNameId());
    }

    public String getUrlContaLegado() {
        return urlContaLegado;
    }

    public String getUrlContaLogout() {
        return urlContaLogout;
    }

    public String getUrlAppDomain() {
        return urlAppDomain;
    }

    public String getUrlCustomBanners() {
        return urlCustomBanners;
    }

    public String getUrlEnvioCheque() {
        return urlEnvioCheque;
    }

    public String getUrlNonce() {
        return urlNonce;
    }

    public String getUrlNonceV2() {
        return urlNonceV2;
    }

    public String getUrlFlagCodigo2d() {
        return urlFlagCodigo2d;
    }

    public String getUrlToken() {
        return urlToken;
    }

    public String getUrlRedeAtendimentoCheck() {
        return urlRedeAtendimentoCheck;
    }

    public String getUrlProdutos() {
        return urlProdutos;
    }

    public String getUrlServCelular() {
        // Case-insensitive comparison: an app_name_id of "prime" or "PRIME" selects
        // urlServCelularPrime, and any other value selects the shared varejo/exclusive address.
        // Unlike getAppNameId, it reads the resource through IntegradorApplication.getContext().
        if (!IntegradorApplication.getContext().getResources().getString(R.string.app_name_id).equalsIgnoreCase("Prime"))
            return urlServCelularVarejoExclusive;
        return urlServCelularPrime;
    }

    public String getUrlEconomiaEmDia() {
        return urlEconomiaEmDia;
    }

    public String getUrlQuemSomos() {
        return String.format(urlQuemSomos, getAppNameId());
    }

    public String getUrlTelefonesUteis() {
        return String.format(urlTelefonesUteis, getAppNameId());
    }

    public String getRedeAtendimentoDowmnloadUrl() {
        return redeAtendimentoDowmnloadUrl;
    }

    public String getUrlTermosDeUso() {
        return urlTermosDeUso;
    }

    public boolean isVideoAtendimento() {
        return videoAtendimento;
    }

    public boolean isVideoAtendimentoV2() {
        return videoAtendimentoV2;
    }

    public boolean isChatAtendimento() {
        return chatAtendimento;
    }

    public String getVideoManagerLink() {
        // Both manager links put app_name_id into the last path segment.
        return String.format(videoManagerLink, getAppNameId());
    }

    public String getChatManagerLink() {
        return String.format(chatManagerLink, getAppNameId());
    }

    public String getPdfTermos() {
        return pdfTermos;
    }

    public String getUrlCadastrarDispositivo() {
        return urlCadastrarDispositivo;
    }

    public String getUrlValidarContrato() {
        return urlValidarContrato;
    }

    public String getUrlValidarTermo() {
        return urlValidarTermo;
    }

    public static int getPlayServicesResolutionRequest() {
        return PLAY_SERVICES_RESOLUTION_REQUEST;
    }

    public static String getLastRecordedAppVersion() {
        return LAST_RECORDED_APP_VERSION;
    }

    public String getAppNameId() {
        // Read on each call and not cached, so every formatted getter reflects the current
        // resources.
        return IntegradorApplication.getInstance().getResources().getString(R.string.app_name_id);
    }

    public String getAppNameIdBanners() {
        return IntegradorApplication.getInstance().getResources().getString(R.string.app_name_id_banners);
    }

    /**
     * urlRegister and BaseRegister are the only addresses with setters, so callers can replace
     * what the constructor built.
     */
    public String getUrlRegister() {
        return urlRegister;
    }

    public void setUrlRegister(String urlRegister) {
        this.urlRegister = urlRegister;
    }

    public String getBaseRegister() {
        return BaseRegister;
    }

    public void setBaseRegister(String baseRegister) {
        BaseRegister = baseRegister;
    }
}
