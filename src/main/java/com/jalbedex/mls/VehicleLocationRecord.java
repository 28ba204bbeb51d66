/*
 * Stores one snapshot of a vehicle's position. The constructor copies time, coordinates, speed and
 * bearing from a Location and adds driver, route and vehicle numbers, an odometer value and a
 * note. There are no setters; the getters only read the copied values. It is Serializable with a
 * fixed serialVersionUID.
 */
package com.jalbedex.mls;

import android.location.Location;

import java.io.Serializable;

public class VehicleLocationRecord implements Serializable {

  private static final long serialVersionUID = 5517160185717983747L;

  private long time;
  private double lat;
  private double lon;
  private float speed;
  private float bearing;
  private int driver;
  private int route;
  private int vehicle;
  private float odom;
  private String note;

  VehicleLocationRecord(Location location, int drv, int route, int veh, float odom, String notes) {
    // Location time is in milliseconds since the Unix epoch, in UTC.
    this.time = location.getTime();
    this.lat = location.getLatitude();
    this.lon = location.getLongitude();
    // Location reports speed in metres per second and bearing in degrees.
    this.speed = location.getSpeed();
    this.bearing = location.getBearing();
    this.driver = drv;
    this.route = route;
    this.vehicle = veh;
    this.odom = odom;
    this.note = notes;
  }

  public long getTime() {
    return this.time;
  }

  double getLatitude() {
    return this.lat;
  }

  double getLongitude() {
    return this.lon;
  }

  float getSpeed() {
    return this.speed;
  }

  float getBearing() {
    return this.bearing;
  }

  int getDriver() {
    return this.driver;
  }

  int getRoute() {
    return this.route;
  }

  int getVehicle() {
    return this.vehicle;
  }

  float getOdometer() {
    return this.odom;
  }

  String getNote() {
    return this.note;
  }
}
