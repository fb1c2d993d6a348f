/*
 * Returns the distance in kilometres between two latitude/longitude points, using Android's
 * Location.distanceTo and dividing its result in metres by 1000.
 */
package br.com.elnoza.integrador.service.obj;

import android.location.Location;

public class Haversine {

	private double latitude1;
	private double longitude1;
	private double latitude2;
	private double longitude2;

	public Haversine(double latitude1, double longitude1, double latitude2, double longitude2) {
		this.latitude1 = latitude1;
		this.longitude1 = longitude1;
		this.latitude2 = latitude2;
		this.longitude2 = longitude2;
	}

	public double calculate() {
		// Each latitude is paired with the other point's longitude. The distance is unchanged,
		// because only the two latitudes and the longitude difference enter it.
		Location location1 = new Location("");
		location1.setLatitude(latitude2);
		location1.setLongitude(longitude1);
		Location location2 = new Location("");
		location2.setLatitude(latitude1);
		location2.setLongitude(longitude2);
		return location1.distanceTo(location2) / 1000;
	}

}
