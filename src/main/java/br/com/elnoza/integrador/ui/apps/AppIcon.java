/*
 * Parcelable holder for one app entry: name, icon reference, package id and store address. There
 * are no setters. writeToParcel and the Parcel constructor must handle the four strings in the
 * same order, or the values land in the wrong fields.
 */
package br.com.elnoza.integrador.ui.apps;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Um aplicativo do carrossel da Home: nome, ícone (recurso mipmap local ou arquivo em baseApps),
 * pacote (appId) e endereço na loja.
 */
public class AppIcon implements Parcelable {

    private String name;
    private String iconUrl;
    private String appId;
    private String marketUrl;

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getAppId() {
        return appId;
    }

    public String getMarketUrl() {
        return marketUrl;
    }

    /**
     * Read order must match writeToParcel: name, iconUrl, appId, marketUrl.
     */
    protected AppIcon(Parcel in) {
        name = in.readString();
        iconUrl = in.readString();
        appId = in.readString();
        marketUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(iconUrl);
        dest.writeString(appId);
        dest.writeString(marketUrl);
    }

    @Override
    public int describeContents() {
        // No special objects such as file descriptors are written, so the flags are 0.
        return 0;
    }

    /**
     * Android uses this factory to rebuild AppIcon objects and arrays from a Parcel, for example
     * when they are passed in Intent extras or Bundles.
     */
    public static final Creator<AppIcon> CREATOR = new Creator<AppIcon>() {
        @Override
        public AppIcon createFromParcel(Parcel in) {
            return new AppIcon(in);
        }

        @Override
        public AppIcon[] newArray(int size) {
            return new AppIcon[size];
        }
    };
}
