/*
 * Picks the runtime permissions an AR session needs from its requested Wikitude features: the
 * camera always, plus fine location when geo features are requested.
 */
package com.mellelix.CBMobile.cbquestutils;

import android.Manifest;

import com.wikitude.common.devicesupport.Feature;

import java.util.EnumSet;

public class PermissionUtil {

    private PermissionUtil() {
    }

    public static String[] getPermissionsForArFeatures(EnumSet<Feature> features){
        if ( features.contains(Feature.GEO) ) {
            return new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION};
        } else {
            return new String[]{Manifest.permission.CAMERA};
        }
    }


}
