/*
 * Assembles a TrackReport from one Config and one Location. It wires location, network,
 * push-token, wear and serial-number helpers into a DeviceController and takes that controller's
 * device profile. It then copies the fingerprint flag, user app info, navigation and url from the
 * Config onto the report.
 */
package br.com.elnoza.tracking.controller;

import android.content.Context;
import android.location.Location;

import br.com.elnoza.tracking.model.Config;
import br.com.elnoza.tracking.model.TrackReport;

public class DependeciesController {

    private final Context mContext;
    private Config mConfig;
    private final Location mLocation;
    private DeviceController mDeviceController;
    private GCMController gcmController;

    public DependeciesController(Context context, Config config, Location location) {
        mContext = context;
        mConfig = config;
        mLocation = location;
    }

    /**
     * Builds new helpers on every call and stores them in the fields, so a second call replaces
     * them and fetches the push token again; the token fetch blocks, so this must run off the main
     * thread.
     */
    public TrackReport getReportInstance() {
        gcmController = new GCMController(mContext);
        mDeviceController = new DeviceController(new LocationController(mContext),
                new NetworkController(mContext),
                gcmController,
                new WearController(mContext),
                new SerialNumberController(mContext),
                mConfig,
                mLocation);
        TrackReport report = new TrackReport();
        report.setDevice(mDeviceController.getDeviceProfile());
        report.setUseFingerPrint(mConfig.isUseFingerprint());
        report.setUserAppInfo(mConfig.getUserAppInfo());
        report.setNavigationInfo(mConfig.getNavigation());
        report.setUrl(mConfig.getUrl());
        return report;
    }

}
