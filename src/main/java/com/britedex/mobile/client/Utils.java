/*
 * Static helpers shared by the app and its tests: a public string accumulates pushed-message log
 * lines, getMetaValue reads a string from the manifest's application meta-data, and the two file
 * methods read or replace a whole UTF-8 file in the app's private storage, where named files such
 * as account and device carry state between calls.
 */
package com.britedex.mobile.client;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Utils {

    // 透传消息的日志缓存，每行一条
    public static String logStringCache = "";

    // 读取manifest中application的meta-data，没有时返回null
    public static String getMetaValue(Context context, String metaKey) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            // A key that is missing, or holds a value that is not a string, also gives null.
            return metaData == null ? null : metaData.getString(metaKey);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    // 读取本地存储目录中的文件
    public static String getStringFromFile(Context context, String fileName) throws IOException {
        FileInputStream in = context.openFileInput(fileName);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // All bytes are collected before decoding, so a multi-byte character split across two
            // 1024-byte reads still decodes correctly.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    // 写入本地存储目录中的文件，覆盖原有内容
    public static void writeFile(Context context, String fileName, String content) throws IOException {
        FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(content.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
