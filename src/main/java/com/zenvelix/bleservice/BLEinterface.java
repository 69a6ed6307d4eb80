/*
 * Declares the contract a Bluetooth LE service fulfils: scanning, connecting by address,
 * monitoring with two int arguments, writing a config mode byte and broadcasting messages.
 */
package com.zenvelix.bleservice;

import android.bluetooth.BluetoothDevice;

public interface BLEinterface {
	public boolean initialize();

	public BluetoothDevice startDeviceScan();

	public void stopDeviceScan();

	public boolean ConnectBleDevice(String address);

	public void DisconnectBleDevice();

	public void startMonitor(String address, int temp, int humi);

	public void reStartMonitor();

	public void StopMonitor();

	public void writeConfig(String address, byte mode);
	
	public void broadcastMessage(String message);
}
