/*
 * Intro page for runtime permissions: phone state, read and write storage, and fine location. The
 * request button is hidden when all four are already granted. Otherwise a tap requests only the
 * missing ones, or completes at once if none are missing. The result handler counts the page as
 * complete when phone state and both storage permissions are granted; completion hides the button
 * and notifies the listener with a null extra. Any other result shows a denied message.
 */
package com.bm.sc.bebasbayar.ui.fragment.intro;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.TextView;

import com.bm.sc.bebasbayar.R;
import com.bm.sc.bebasbayar.helper.Affinity;
import com.bm.sc.util.common.Var;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IntroPermissionFragment extends BaseIntroFragment implements View.OnClickListener {

    /**
     * Ties the request in onClick to the matching case in onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 212;

    public IntroPermissionFragment() {
    }

    @Override
    protected void initIntro(View view, @Nullable Bundle savedInstanceState) {

        boolean is_perm_device = Affinity.isPermissionGranted(getActivity(), Manifest.permission.READ_PHONE_STATE);

        // Here both storage permissions are needed to hide the button, as in the result handler.
        boolean is_perm_read_write_storage = Affinity.isPermissionGranted(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                                             && Affinity.isPermissionGranted(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        boolean is_perm_location = Affinity.isPermissionGranted(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);

        // hide the button if all are granted
        if (is_perm_device && is_perm_read_write_storage && is_perm_location) {
            view.findViewById(R.id.btn_perm).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.btn_perm).setOnClickListener(this);
        }


    }

    @Override
    protected int getIntroLayout() {
        return R.layout.fragment_intro_permission;
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_perm) {

            List<String> list_of_perm = new ArrayList<>();

            if (! Affinity.isPermissionGranted(getActivity(), Manifest.permission.READ_PHONE_STATE))
                list_of_perm.add(Manifest.permission.READ_PHONE_STATE);

            if (! Affinity.isPermissionGranted(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE))
                list_of_perm.add(Manifest.permission.READ_EXTERNAL_STORAGE);

            if (! Affinity.isPermissionGranted(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
                list_of_perm.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (! Affinity.isPermissionGranted(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION))
                list_of_perm.add(Manifest.permission.ACCESS_FINE_LOCATION);

            // Example: if only location is missing, the list holds one entry and only that
            // permission is requested.
            if (list_of_perm.size() > 0) {
                // request all permissions
                String[] permissions = new String[list_of_perm.size()];
                permissions = list_of_perm.toArray(permissions);
                requestPermissions(permissions, REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            } else {
                // Everything is already granted, so no system dialog is needed.
                permissionAllGranted();
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:

                // An interrupted request delivers empty results; the button stays visible.
                if (grantResults.length == 0) break;

                HashMap<String, Integer> perms = new HashMap<>();
                // Only permissions that were requested appear in the map. An absent one gives
                // Var.toInt(null, 0) = 0, which equals PERMISSION_GRANTED, so permissions granted
                // earlier still count as granted.
                for (int i = 0; i < permissions.length; i++) perms.put(permissions[i], grantResults[i]);

                boolean is_perm_device = Var.toInt(perms.get(Manifest.permission.READ_PHONE_STATE), 0) == PackageManager.PERMISSION_GRANTED;
                boolean is_perm_read_write_storage = Var.toInt(perms.get(Manifest.permission.READ_EXTERNAL_STORAGE), 0) == PackageManager.PERMISSION_GRANTED
                        && Var.toInt(perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0) == PackageManager.PERMISSION_GRANTED;

                // Completion needs phone state and both storage permissions from this result;
                // location is not part of the condition.
                if (is_perm_device && is_perm_read_write_storage) {

                    permissionAllGranted();

                } else {
                    Affinity.info(getActivity(), false, getString(R.string.splash_error_denied));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void permissionAllGranted() {

        // Uses rootView from the base class, because this can run from the permission result
        // outside initIntro.
        rootView.findViewById(R.id.btn_perm).setVisibility(View.GONE);
        if (getIntroListener() != null) {
            getIntroListener().afterIntroFragmentStarted(IntroPermissionFragment.this, null);
        }
    }

    /**
     * Fills the view's text with one of two labels and colours it with the success or warning
     * colour according to is_approved.
     */
    private static void updateStatusByPermission(TextView v, boolean is_approved) {

        v.setText(v.getContext().getString(R.string.splash_permission_status, (is_approved ? "Diijinkan" : "Belum Diijinkan")));
        v.setTextColor(
                ResourcesCompat.getColor(v.getResources(),
                        is_approved ? R.color.colorButtonSuccess : R.color.colorButtonWarning, null));

    }

}
