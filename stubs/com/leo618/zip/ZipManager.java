// Stand-in for leo618's ZipManager library (com.leo618.zip, served by no registry here): zips and
// unzips with an optional password (AES-256 entries), handing the work on to zip4j. Each call runs
// on the calling thread and reports to the callback there. Zipping into an existing archive adds
// to it, replacing entries of the same name.
package com.leo618.zip;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.File;
import java.util.List;

public class ZipManager {
    /** Adds each file at the archive's root. */
    public static void zip(List<File> files, String targetZipPath, String password, IZipCallback callback) {
        callback.onStart();
        boolean success = false;
        try (ZipFile zip = open(targetZipPath, password)) {
            ZipParameters parameters = parameters(password);
            for (int i = 0; i < files.size(); i++) {
                zip.addFile(files.get(i), parameters);
                callback.onProgress((i + 1) * 100 / files.size());
            }
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        callback.onFinish(success);
    }

    /** Adds the folder, under its own name, with all it holds. */
    public static void zip(String folderPath, String targetZipPath, String password, IZipCallback callback) {
        callback.onStart();
        boolean success = false;
        try (ZipFile zip = open(targetZipPath, password)) {
            zip.addFolder(new File(folderPath), parameters(password));
            callback.onProgress(100);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        callback.onFinish(success);
    }

    /** Extracts every entry into destDir; a wrong password fails. */
    public static void unzip(String zipPath, String destDir, String password, IZipCallback callback) {
        callback.onStart();
        boolean success = false;
        try (ZipFile zip = open(zipPath, password)) {
            List<FileHeader> headers = zip.getFileHeaders();
            for (int i = 0; i < headers.size(); i++) {
                zip.extractFile(headers.get(i), destDir);
                callback.onProgress((i + 1) * 100 / headers.size());
            }
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        callback.onFinish(success);
    }

    private static ZipFile open(String path, String password) {
        return password == null || password.isEmpty() ? new ZipFile(path) : new ZipFile(path, password.toCharArray());
    }

    private static ZipParameters parameters(String password) {
        ZipParameters parameters = new ZipParameters();
        if (password != null && !password.isEmpty()) {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(EncryptionMethod.AES);
            parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
        }
        return parameters;
    }
}
