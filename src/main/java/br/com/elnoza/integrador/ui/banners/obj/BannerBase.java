package br.com.elnoza.integrador.ui.banners.obj;

/**
 * Campos comuns aos banners da Home, como vêm no JSON: tipo (ver as constantes de Banner), título,
 * imagem (src) ou recurso local (bannerId), link, conteúdo (parâmetros do tipo), tempo de exibição
 * "mm:ss" e vídeo. O vídeo começa vazio, para que um banner sem vídeo tenha caminhos nulos.
 */
public class BannerBase {

    private String type;
    private String title;
    private String src;
    private int bannerId;
    private String link;
    private String[] content;
    private String timer;
    private BannerVideoBase video = new BannerVideoBase();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public int getBannerId() {
        return bannerId;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String[] getContent() {
        return content;
    }

    public void setContent(String[] content) {
        this.content = content;
    }

    public String getTimer() {
        return timer;
    }

    public BannerVideoBase getVideo() {
        return video;
    }
}
