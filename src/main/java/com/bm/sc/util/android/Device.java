/*
 * Gathers information about the phone and reports it. getDeviceUUID derives an identifier from
 * telephony ids and the Android id. getDeviceLocation sends the last known position to the server.
 * getDeviceInfoMap assembles app, OS and hardware details, with getFullSpec adding raw Build,
 * telephony and network values. The methods keep no state of their own, and both getDeviceLocation
 * and getDeviceInfoMap call getDeviceUUID, so they report the same device id. getPhoneNumber and
 * getDeviceUUID check READ_PHONE_STATE before reading, and getDeviceLocation needs
 * ACCESS_FINE_LOCATION.
 */
package com.bm.sc.util.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bm.sc.bebasbayar.handler.MessageComposer;
import com.bm.sc.bebasbayar.handler.MessageSender;
import com.bm.sc.bebasbayar.iface.BBCallback;
import com.bm.sc.bebasbayar.iface.MessageProcess;
import com.bm.sc.bebasbayar.message.BaseMessage;
import com.bm.sc.bebasbayar.message.api.APIMessageWrapper;
import com.bm.sc.bebasbayar.setting.session.AppSession;
import com.bm.sc.util.common.Var;
import com.bm.sc.util.format.Locales;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.wang.avi.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

public class Device {
    public static String getPhoneNumber(Context context) {
        TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without READ_PHONE_STATE the line number is not read and the empty string is returned.
        // With the permission, the raw value passes through Var.toString with an empty-string
        // default.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            String ret = tMgr.getLine1Number();
            return Var.toString(ret, "");
        } else {
            return "";
        }
    }

    public static UUID getDeviceUUID(Context context)
    {
        if (context != null) {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                final String tmDevice, tmSerial, androidId;
                // Concatenating with "" turns a null id into the text "null", so the hashCode
                // calls below cannot throw for a missing value.
                tmDevice = "" + tm.getDeviceId();
                tmSerial = "" + tm.getSimSerialNumber();
                androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                // The most significant 64 bits come from the Android id hash. The least
                // significant bits take the device id hash in the upper 32 bits, ORed with the SIM
                // serial hash; for example, hashes 2 and 3 give 0x0000000200000003.
                UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
                return deviceUuid;
            }
        }
        // With a null context or without the permission, every such device gets the same UUID(0,
        // 0).
        return new UUID(0,0);
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case-sensitive. Manufacturer "Maker" with model "Maker M1" yields the
        // capitalized model alone, while model "M1" yields the capitalized manufacturer followed
        // by " M1".
        if (model.startsWith(manufacturer)) {
            return Locales.capitalize(model);
        } else {
            return Locales.capitalize(manufacturer) + " " + model;
        }
    }

    public static void getDeviceLocation(final Activity ctx, final BBCallback callback) {
        // Without fine location permission the method only logs: no retry is scheduled and the
        // callback is never invoked.
        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(ctx);
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(ctx, new OnSuccessListener<Location>() {
                        @SuppressLint({"MissingPermission"})
                        @Override
                        public void onSuccess(Location location) {
                            // When the fused provider has no cached fix, the GPS provider's last
                            // known location is tried, and the passive provider is tried only if
                            // that call throws.
                            if (location == null) {
                                try {
                                    location = ((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                } catch (Exception ex) {
                                    location = ((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                                }
                            }

                            if (location != null) {
                                final AppSession session = new AppSession(ctx);
                                APIMessageWrapper msg = new APIMessageWrapper();

                                // The request carries the stored merchant id, the same UUID that
                                // getDeviceUUID returns, and the position as "latitude,longitude",
                                // for example "-6.2,106.8".
                                msg.setItem("id_merchant", session.retrieve("prop:app:merchantid"));
                                msg.setItem("device_id", Device.getDeviceUUID(ctx).toString());
                                msg.setItem("location", location.getLatitude() + "," + location.getLongitude());

                                MessageComposer composer = new MessageComposer(2, "device/updateLocation");
                                // Sent without a progress indicator and without encryption.
                                composer.setIs_show_progress(false);
                                composer.setIs_encrypted(false);
                                composer.setMessageProcess(new MessageProcess() {
                                    @Override
                                    public void preProcess() {

                                    }

                                    @Override
                                    public void backgroundProcess(long currentbyte, long totalbyte, boolean is_downloading) {

                                    }

                                    @Override
                                    public void afterProcess(BaseMessage response) {
                                        APIMessageWrapper msg = new APIMessageWrapper(response);
                                        // Only a successful reply reaches the callback, always
                                        // with 0 and null; any other reply reschedules the whole
                                        // lookup.
                                        if (msg.isOK()) {
                                             if (callback != null) {
                                                 callback.do_callback(0, null);
                                             }
                                        } else {
                                            // Retry in an hour
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The retry re-enters getDeviceLocation from the
                                                    // start, including the permission check. Retries
                                                    // therefore continue each hour, stopping only once a
                                                    // report is accepted or the permission check fails.
                                                    getDeviceLocation(ctx, callback);
                                                }
                                            }, 3600000);
                                        }
                                    }
                                });

                                MessageSender sender = new MessageSender(ctx, composer);
                                sender.setRequestMessage(msg);
                                sender.execute();
                            } else {
                                Log.e("DeviceLocation", "Failed to get location");

                                // With no location from any source, the same lookup is retried
                                // after 3600000 ms, one hour. The Handler posts to the looper of
                                // the thread running this listener.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        getDeviceLocation(ctx, callback);
                                    }
                                }, 3600000);
                            }
                        }
                    });
        } else {
            Log.e("DeviceLocation", "No Permission to access location");
        }
    }

    public static HashMap<String, Object> getDeviceInfoMap(Context context) {
        HashMap<String, Object> map = new HashMap<>();
        // The app_name string resource, suffixed with " ANDROID", names the client.
        map.put("client_app_name", context.getString(R.string.app_name) + " ANDROID");
        map.put("client_device_uuid", getDeviceUUID(context).toString());
        // If the package lookup fails, the two version entries are left out rather than set to
        // null. versionCode is stored as an Integer, which the Object-valued map allows.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            map.put("client_app_version", packageInfo.versionName);
            map.put("client_app_version_code", packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) { }


        map.put("client_os_version", "Android " + android.os.Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")");
        map.put("client_device_name", getDeviceName() + " (" + Build.PRODUCT + ")");

        // This entry holds a nested map of strings rather than a single value.
        map.put("client_device_spec", getFullSpec(context));
        return map;
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    private static HashMap<String, String> getFullSpec(Context context) {
        HashMap<String, String> map = new HashMap<>();

        //Build
        map.put("build_board", Build.BOARD);
        map.put("build_bootloader", Build.BOOTLOADER);
        map.put("build_brand", Build.BRAND);
        // From API 21 all supported ABIs go into one bracketed list such as "[arm64-v8a,
        // armeabi-v7a]". Older releases report the two single ABI fields under separate keys.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            map.put("build_cpu_abis", Arrays.toString(Build.SUPPORTED_ABIS));
        } else {
            map.put("build_cpu_abi", Build.CPU_ABI);
            map.put("build_cpu_abi2", Build.CPU_ABI2);
        }
        map.put("build_device", Build.DEVICE);
        map.put("build_display", Build.DISPLAY);
        map.put("build_fingerprint", Build.FINGERPRINT);
        map.put("build_hardware", Build.HARDWARE);
        map.put("build_host", Build.HOST);
        map.put("build_id", Build.ID);
        map.put("build_manufacturer", Build.MANUFACTURER);
        map.put("build_model", Build.MODEL);
        map.put("build_product", Build.PRODUCT);
        // getRadioVersion is used from API 14, and the RADIO field before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            map.put("build_radio", Build.getRadioVersion());
        } else {
            map.put("build_radio", Build.RADIO);
        }
        map.put("build_serial", Build.SERIAL);
        map.put("build_tags", Build.TAGS);
        map.put("build_time", String.valueOf(Build.TIME));
        map.put("build_type", Build.TYPE);
        map.put("build_unknown", Build.UNKNOWN);
        map.put("build_user", Build.USER);
        map.put("build_version_codename", Build.VERSION.CODENAME);
        map.put("build_version_incremental", Build.VERSION.INCREMENTAL);
        map.put("build_version_release", Build.VERSION.RELEASE);
        map.put("build_version_sdk_int", String.valueOf(Build.VERSION.SDK_INT));

        //Telephony

        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // telephony_group_level_1 is "N/A" below API 18. From API 18 it is absent from the map
        // entirely when READ_PHONE_STATE is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                map.put("telephony_group_level_1", tm.getGroupIdLevel1());
            }
        } else {
            map.put("telephony_group_level_1", "N/A");
        }
        map.put("telephony_device_id", tm.getDeviceId());
        map.put("telephony_device_software_version", tm.getDeviceSoftwareVersion());
        // The MMS user agent values exist from API 19; earlier releases store "N/A".
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            map.put("telephony_mms_ua_profil", tm.getMmsUAProfUrl());
            map.put("telephony_mms_ua", tm.getMmsUserAgent());
        } else {
            map.put("telephony_mms_ua_profil", "N/A");
            map.put("telephony_mms_ua", "N/A");
        }
        map.put("telephony_network_country_iso", tm.getNetworkCountryIso());
        map.put("telephony_network_operator", tm.getNetworkOperator());
        map.put("telephony_network_operator_name", tm.getNetworkOperatorName());
        // Numeric codes from the telephony manager are stored as decimal strings, like the build
        // time and SDK level above.
        map.put("telephony_network_type", String.valueOf(tm.getNetworkType()));
        map.put("telephony_phone_number" , tm.getLine1Number());
        map.put("telephony_phone_type", String.valueOf(tm.getPhoneType()));
        map.put("telephony_sim_country_iso", tm.getSimCountryIso());
        map.put("telephony_sim_operator", tm.getSimOperator());
        map.put("telephony_sim_operator_name", tm.getSimOperatorName());
        map.put("telephony_sim_serial_number", tm.getSimSerialNumber());
        map.put("telephony_sim_state", String.valueOf(tm.getSimState()));
        map.put("telephony_subscriber_id", tm.getSubscriberId());
        map.put("telephony_voice_mail_number", tm.getVoiceMailNumber());

        //inet
        map.put("inet_mac_wlan0", Connections.getMACAddress("wlan0"));
        map.put("inet_mac_eth0", Connections.getMACAddress("eth0"));
        // Three MAC lookups are made: for wlan0, for eth0, and with a null name, which is stored
        // as the main address.
        map.put("inet_mac_main", Connections.getMACAddress(null));

        // The boolean picks the IPv4 lookup when true and the IPv6 lookup when false, matching the
        // keys.
        map.put("inet_ip_v4", Connections.getIPAddress(true));
        map.put("inet_ip_v6", Connections.getIPAddress(false));

        return map;
    }
}
