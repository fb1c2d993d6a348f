/*
 * isDeviceRooted joins three checks with a short-circuit OR: a build-tag test, then file-existence
 * probes, then running a process. The first check that returns true skips the rest. Any error
 * while running the which process is treated as false.
 */
package br.com.elnoza.integrador.utils;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Verificações usuais de aparelho com root: build assinado com chaves de teste, binário su nos
 * caminhos conhecidos, ou su encontrado pelo which do sistema.
 */
public class RootUtil {

    private static final String[] SU_PATHS = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
            "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};

    public static boolean isDeviceRooted() {
        return checkTestKeys() || checkSuPaths() || checkWhichSu();
    }

    private static boolean checkTestKeys() {
        String buildTags = Build.TAGS;
        // Build.TAGS can be null, so it is checked before contains.
        return buildTags != null && buildTags.contains("test-keys");
    }

    private static boolean checkSuPaths() {
        // Any one existing path is enough to return true.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    private static boolean checkWhichSu() {
        Process process = null;
        try {
            // Runs which from a fixed path; if that binary is missing, exec throws and the catch
            // returns false.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // which prints a path only when it finds su, so any first line of output means su was
            // found.
            return in.readLine() != null;
        } catch (Throwable t) {
            return false;
        } finally {
            if (process != null) {
                // The process is destroyed on every path, including after an early return or an
                // exception.
                process.destroy();
            }
        }
    }
}
