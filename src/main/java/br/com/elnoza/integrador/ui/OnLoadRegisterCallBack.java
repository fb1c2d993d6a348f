/*
 * Callback that receives one RegisterBanners record to append.
 */
package br.com.elnoza.integrador.ui;

import br.com.elnoza.integrador.register.model.RegisterBanners;

public interface OnLoadRegisterCallBack {
    void appendBanner(RegisterBanners register);
}
