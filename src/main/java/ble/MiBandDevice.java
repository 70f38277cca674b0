/*
 * Serializable snapshot of a band. Address and name are copied from the BluetoothDevice at
 * construction, and charging, battery and firmware are filled in later through setters. Equality
 * compares only addresses, ignoring surrounding whitespace and letter case, so two snapshots of
 * the same hardware match even when their status fields differ.
 */
package ble;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;

public class MiBandDevice implements Serializable {

	private boolean charging = false;
	/**
	 * Stays 0 until setBatteryLevel is called.
	 */
	private int batteryLevel;
	private String firmwareVersion;
	private String address;
	private String deviceName;

	/**
	 * Only the address and name are copied; the BluetoothDevice itself is not kept.
	 */
	public MiBandDevice(BluetoothDevice device) {
		this.address = device.getAddress();
		this.deviceName = device.getName();
	}

	public void setCharging(boolean charging) {
		this.charging = charging;
	}

	public boolean isCharging() {
		return charging;
	}

	public int getBatteryLevel() {
		return batteryLevel;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setBatteryLevel(int batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getName() {
		return deviceName;
	}

	public String getAddress() {
		return address;
	}

	@Override
	public boolean equals(Object obj) {
		MiBandDevice otherDevice = (MiBandDevice) obj;
		// Example: an address of " AA:bb:CC " equals one of "aa:BB:cc" after trimming and
		// lowercasing.
		return (otherDevice != null && otherDevice.address.trim().toLowerCase().equals(address.trim().toLowerCase()));
	}
}
