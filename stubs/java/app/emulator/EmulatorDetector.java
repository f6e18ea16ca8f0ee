// Stand-in: the emulator detector that MainActivity's constructor uses (no registry serves it),
// written from its callers; the lists are plain facts about emulators.
package app.emulator;

import android.content.Context;
import android.util.Log;

import app.common.KeyValue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The lists and helpers of the emulator check. MainActivity's constructor runs the checks.
 */
public class EmulatorDetector {

    // Genymotion's own daemon socket
    public static final String[] GENY_FILES = {"/dev/socket/genyd"};
    // Init scripts of the Andy and Nox players
    public static final String[] ANDY_FILES = {"fstab.andy", "init.andy.rc"};
    public static final String[] NOX_FILES = {"init.nox.rc", "fstab.nox"};
    // The Android emulator's kernel names its tty driver and board "goldfish"
    public static final String[] QEMU_DRIVERS = {"goldfish"};
    // Devices through which the Android emulator talks to its host
    public static final String[] PIPES = {"/dev/qemu_pipe", "/dev/goldfish_pipe", "/dev/socket/qemud"};
    // Init scripts of x86 images made for VirtualBox
    public static final String[] X86_FILES = {"init.vbox86.rc", "fstab.vbox86", "ueventd.vbox86.rc",
            "ueventd.android_x86.rc"};
    public static final String[] BLUESTACKS_FILES = {"/data/bluestacks.prop", "/data/data/com.bluestacks.home"};
    public static final String[] LDPLAYER_FILES = {"/system/bin/ldinit", "/system/lib/libldutils.so"};

    // System properties of emulator images (MainActivity reads the first fifteen)
    public static final KeyValue[] PROPERTIES = {
            new KeyValue("ro.kernel.qemu", "1"),
            new KeyValue("ro.boot.qemu", "1"),
            new KeyValue("ro.hardware", "goldfish"),
            new KeyValue("ro.boot.hardware", "ranchu"),
            new KeyValue("ro.product.model", "sdk"),
            new KeyValue("ro.product.name", "sdk"),
            new KeyValue("ro.product.device", "generic"),
            new KeyValue("ro.product.brand", "generic"),
            new KeyValue("ro.build.characteristics", "emulator"),
            new KeyValue("ro.kernel.qemu.gles", null),
            new KeyValue("qemu.sf.lcd_density", null),
            new KeyValue("qemu.hw.mainkeys", null),
            new KeyValue("init.svc.qemu-props", null),
            new KeyValue("init.svc.goldfish-logcat", null),
            new KeyValue("ro.kernel.android.qemud", null)
    };

    // Packages that ship with emulator players
    private static final String[] PACKAGES = {"com.genymotion", "com.bluestacks", "com.bignox.app",
            "com.microvirt", "com.ldmnq"};

    public boolean debug;
    public final Context context;
    public final List<String> packageNames = Arrays.asList(PACKAGES);

    public EmulatorDetector(Context context) {
        this.context = context;
    }

    public void log(String message) {
        if (debug) {
            Log.d("EmulatorDetector", message);
        }
    }

    /**
     * True if any of the files exists.
     */
    public boolean checkFiles(String[] paths, String label) {
        for (String path : paths) {
            if (new File(path).exists()) {
                log("Check " + label + " is detected");
                return true;
            }
        }
        return false;
    }

    /**
     * True if the package or service class name belongs to a known emulator package.
     */
    public static boolean isEmulatorPackage(String name) {
        for (String known : PACKAGES) {
            if (name != null && name.startsWith(known)) {
                return true;
            }
        }
        return false;
    }
}
