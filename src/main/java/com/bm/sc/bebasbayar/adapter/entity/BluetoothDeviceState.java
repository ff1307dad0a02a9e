/*
 * Holds a BluetoothDevice with its generic name, image URL, and paired and connected flags. The
 * device and strings stay null until set, and both flags start false. Every field has a plain
 * getter and setter, so callers update the state one field at a time.
 */
package com.bm.sc.bebasbayar.adapter.entity;

import android.bluetooth.BluetoothDevice;

/**
 * Bluetooth Device State Item
 **/

public class BluetoothDeviceState {
    private BluetoothDevice bt_device;
    private String device_generic_name, img_url;
    /**
     * The two flags are set independently. Nothing here forces a connected device to also be
     * paired.
     */
    private boolean is_paired = false, is_connected = false;

    public BluetoothDevice getBt_device() {
        return bt_device;
    }

    public void setBt_device(BluetoothDevice bt_device) {
        this.bt_device = bt_device;
    }

    public String getDevice_generic_name() {
        return device_generic_name;
    }

    public void setDevice_generic_name(String device_generic_name) {
        this.device_generic_name = device_generic_name;
    }

    public String getImg_url() {
        return img_url;
    }

    public void setImg_url(String img_url) {
        this.img_url = img_url;
    }

    public boolean is_paired() {
        return is_paired;
    }

    public void setIs_paired(boolean is_paired) {
        this.is_paired = is_paired;
    }

    public boolean is_connected() {
        return is_connected;
    }

    public void setIs_connected(boolean is_connected) {
        this.is_connected = is_connected;
    }
}
