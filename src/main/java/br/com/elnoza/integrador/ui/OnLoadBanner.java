/*
 * Callback contract for banner loading: start, failure, the built banner views, a tapped banner,
 * and an auto-scroll interval.
 */
package br.com.elnoza.integrador.ui;

import br.com.elnoza.integrador.ui.banners.BannerView;
import br.com.elnoza.integrador.ui.banners.obj.BannerBase;

import java.util.List;

public interface OnLoadBanner {

    void onStart();

    void onError(Exception e);

    void onListBanners(List<BannerView> listBannerViews);

    <T extends BannerBase> void onClickBanner(T bannerBase);

    void startAutoScroll(long timeInterval);
}
