package com.evnovik.im.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public final class NavigationHelper {
    private static final String AUTONAVI_PACKAGENAME = "com.autonavi.minimap";
    private static final String BAIDUMAP_PACKAGENAME = "com.baidu.BaiduMap";
    private static final String GOOGLEMAP_PACKAGENAME = "com.google.android.apps.maps";
    private static final String QQMAP_PACKAGENAME = "com.tencent.map";

    public static final NavigationHelper INSTANCE = new NavigationHelper();

    private NavigationHelper() {
    }

    /**
     * Collects the package name of every installed package and checks the list for an exact match,
     * so a null package list gives false.
     */
    public final boolean isAvilible(Context context, String targetPackage) {

        PackageManager packageManager = context.getPackageManager();//获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);//获取所有已安装程序的包信息
        List<String> pName = new ArrayList<String>();//用于存储所有已安装程序的包名
        //从pinfo中将包名字逐一取出，压入pName list中
        if (pinfo != null) {

            int size = pinfo.size();
            for (int i = 0; i < size; i++) {
                String packageName = pinfo.get(i).packageName;
                pName.add(packageName);
            }

        }
        return pName.contains(targetPackage);//判断pName中是否有目标程序的包名，有TRUE，没有FALSE
    }


    /**
     * If Amap is not installed, the user is sent to its store listing.
     */
    public final void jumpGDMap(Context context, String address, double lat, double lon) {

        if (isAvilible(context, AUTONAVI_PACKAGENAME)) {//传入高德地图的包名
            // The coordinates are written with Java's default double formatting, for example lat
            // 31.2 and lon 121.5 give "&lat=31.2&lon=121.5".
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "androidamap://navi?sourceApplication" + "amap" + "&lat=" + lat + "&lon=" + lon + "&dev=" + "0" + "&style=" + "0"
                //调启高德进行导航
            ));
            context.startActivity(intent);
            //跳转至高德

        } else {
            Toast.makeText(context, "您尚未安装高德地图", Toast.LENGTH_LONG).show();
            Uri uri = Uri.parse("market://details?id=" + AUTONAVI_PACKAGENAME);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(it);

        }
    }

    public final void jumpGoogleMap(Context context, String address, double lat, double lon) {

        // The check and the store link both use the Google Maps package constant.
        if (isAvilible(context, GOOGLEMAP_PACKAGENAME)) {//传入谷歌地图的包名

            // For lat 39.9 and lon 116.4 this builds "google.navigation:q=39.9,116.4".
            Uri uri = Uri.parse("google.navigation:q=" + lat + "," + lon);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            // Restricting the intent to the Maps package sends it straight to Google Maps instead
            // of to any app that claims the scheme.
            it.setPackage("com.google.android.apps.maps");
            context.startActivity(it);

        } else {
            Toast.makeText(context, "您尚未安装谷歌地图", Toast.LENGTH_LONG).show();
            Uri uri = Uri.parse("market://details?id=" + GOOGLEMAP_PACKAGENAME);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(it);

        }
    }


}
