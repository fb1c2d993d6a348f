/*
 * Collects hashed device traits for the DeviceInfo interface: the constructor digests the model
 * name, OS release and ANDROID_ID with Sha1Digest, and, when location access is available, the
 * BSSIDs and signal levels of up to seven visible Wi-Fi networks. All the work happens once, in
 * the constructor. The getters return the stored arrays themselves, not copies, so callers share
 * them and can change them.
 */
package br.com.quatelio.seguranca.idvirtual.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import unnamed.Sha1Digest;
import br.com.quatelio.seguranca.idvirtual.common.DeviceInfo;

import java.util.List;

public class DeviceInfoAndroid implements DeviceInfo {
	/**
	 * Constant returned by getIdSistema.
	 */
	private final byte id = -1;
	private final int NS_MAX = 7; //número de dispositivos wi-fi visiveis utilizado para gerar o UniqueId
	private boolean gpsOuWifiIsEnabled = false;
	private byte[] model = new byte[4]; //4 bytes
	private byte[] osVersion = new byte[4]; //4 bytes
	private byte[] uniqueId = new byte[20]; //20 bytes - SHA1
	private byte[] bssid = new byte[6]; //6 bytes
	private byte[] rssi = new byte[1]; //1 bytes
	/**
	 * Seven 7-byte records, each made of 6 bytes from the BSSID digest and 1 from the level
	 * digest; slots for networks not seen stay zero.
	 */
	private byte[] gpsOrWifi = new byte[NS_MAX * (bssid.length + rssi.length)]; //49 bytes
	
	public DeviceInfoAndroid(Context context) {
		byte[] tempModel = android.os.Build.MODEL.getBytes();
		byte[] tempOsVersion = android.os.Build.VERSION.RELEASE.getBytes();
		byte[] tempUniqueId = Settings.Secure.getString(context.getContentResolver(), 
				Settings.Secure.ANDROID_ID).getBytes();
		
		Sha1Digest sha1Model = new Sha1Digest();
		Sha1Digest sha1OsVersion = new Sha1Digest();
		Sha1Digest sha1UniqueId = new Sha1Digest();

		sha1Model.update(tempModel, 0, tempModel.length);
		sha1OsVersion.update(tempOsVersion, 0, tempOsVersion.length);
		sha1UniqueId.update(tempUniqueId, 0, tempUniqueId.length);
		
	    byte[] dataModel = new byte[Sha1Digest.DIGEST_LENGTH];
	    byte[] dataOsVersion = new byte[Sha1Digest.DIGEST_LENGTH];
	    byte[] dataUniqueId = new byte[Sha1Digest.DIGEST_LENGTH];

	    sha1Model.digest(dataModel);
	    sha1OsVersion.digest(dataOsVersion);
	    sha1UniqueId.digest(dataUniqueId);
	    
	    // Model and OS version keep only the first 4 of the 20 digest bytes, while uniqueId keeps
	    // all 20.
	    System.arraycopy(dataModel, 0, model, 0, model.length);
	    System.arraycopy(dataOsVersion, 0, osVersion, 0, osVersion.length);
	    System.arraycopy(dataUniqueId, 0, uniqueId, 0, uniqueId.length);
	    
	    // Before Android 6.0 the runtime location permission is not checked and scan results are
	    // read directly; from then on they are read only if ACCESS_FINE_LOCATION is granted.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
	    	gpsOuWifiIsEnabled = true;
	    }
	    else{
	    	if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)	
	    			== PackageManager.PERMISSION_GRANTED){
	    		gpsOuWifiIsEnabled = true;
	    	}
		}
	    if (gpsOuWifiIsEnabled){
		    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		   
		    // If the list is null, gpsOrWifi stays all zero; otherwise only the first seven
		    // entries are used, in list order.
		    List<ScanResult> scanResults = wifiManager.getScanResults();
		    if(scanResults!=null){
		        int size = scanResults.size();
		        if (size>NS_MAX){
		        	size = NS_MAX;
		        }
		    	int begin = 0;
		        for (int i = 0; i < size; i++) {
		        	ScanResult scanResult = scanResults.get(i);
		        	
		        	byte[] tempBssid = scanResult.BSSID.getBytes(); 
		        	byte[] tempRssi = String.valueOf(scanResult.level).getBytes();
		        	
		        	Sha1Digest sha1Bssid = new Sha1Digest();
		        	Sha1Digest sha1Rssi = new Sha1Digest();
		    		sha1Bssid.update(tempBssid, 0, tempBssid.length);
		    		sha1Rssi.update(tempRssi, 0, tempRssi.length);

		    	    byte[] dataBssid = new byte[Sha1Digest.DIGEST_LENGTH];
		    	    byte[] dataRssi = new byte[Sha1Digest.DIGEST_LENGTH];

		    	    sha1Bssid.digest(dataBssid);
		    	    sha1Rssi.digest(dataRssi);
		    	    
		    	    // bssid and rssi are reused as scratch buffers on each pass, so after the loop
		    	    // they hold the last network's values, while begin advances by 7 per network.
		    	    System.arraycopy(dataBssid, 0, bssid, 0, bssid.length);
		    	    System.arraycopy(dataRssi, 0, rssi, 0, rssi.length);
		    	    
		    	    System.arraycopy(bssid, 0, gpsOrWifi, begin, bssid.length);
		    	    begin += bssid.length;
		    	    System.arraycopy(rssi, 0, gpsOrWifi, begin, rssi.length);
		    	    begin += rssi.length;
		        }
		    }
	    }
	}

	@Override
	public byte getIdSistema() {
		return id;
	}


	@Override
	public byte[] getModel() {
		return model;
	}

	@Override
	public byte[] getOsVersion() {
		return osVersion;
	}

	@Override
	public byte[] getUniqueId() {
		return uniqueId;
	}

	@Override
	public byte[] getGpsOrWifi() {
		return gpsOrWifi;
	}

}
