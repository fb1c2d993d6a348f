/*
 * Carries the settings a tracking caller supplies: app name, project id, a resource id and a
 * fingerprint flag are fixed at construction, while user app info, navigation and a URL are
 * optional. Three constructors cover the combinations, and whichever parameters a constructor
 * omits stay null. Those three fields have no setters, so a null left by the constructor remains
 * for the object's life.
 */
package br.com.elnoza.tracking.model;

public class Config {
    private final String mProjectId;
    private final String mAppName;
    private final int mConfigResId;
    private final boolean useFingerprint;
    private UserAppInfo userAppInfo;
    private Navigation navigation;
    private String url;

    /**
     * Leaves navigation and url null, so getNavigation and getUrl return null for configs built
     * here.
     */
    public Config(String appName, String projectId, int configResId, boolean useFingerprint, UserAppInfo userAppInfo){
        this.mAppName = appName;
        this.mProjectId = projectId;
        this.mConfigResId = configResId;
        this.useFingerprint = useFingerprint;
        this.userAppInfo = userAppInfo;
    }

    /**
     * Leaves userAppInfo null; use the seven-argument constructor when both user info and
     * navigation are needed.
     */
    public Config(String appName, String projectId, int configResId, boolean useFingerprint, Navigation navigation, String url) {
        this.mAppName = appName;
        this.mProjectId = projectId;
        this.mConfigResId = configResId;
        this.useFingerprint = useFingerprint;
        this.navigation = navigation;
        this.url = url;
    }

    public Config(String appName, String projectId, int configResId, boolean useFingerprint, UserAppInfo userAppInfo, Navigation navigation, String url) {
        this.mAppName = appName;
        this.mProjectId = projectId;
        this.mConfigResId = configResId;
        this.useFingerprint = useFingerprint;
        this.userAppInfo = userAppInfo;
        this.navigation = navigation;
        this.url = url;
    }

    public String getmProjectId() {
        return mProjectId;
    }

    public String getUrl() {
        return url;
    }

    public Navigation getNavigation() {
        return navigation;
    }

    public String getmAppName() {
        return mAppName;
    }

    public int getmConfigResId() {
        return mConfigResId;
    }

    public boolean isUseFingerprint(){
        return useFingerprint;
    }

    public UserAppInfo getUserAppInfo() {
        return userAppInfo;
    }
}
