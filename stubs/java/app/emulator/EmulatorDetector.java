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

    // Sockets of the Genymotion daemons
    public static final String[] GENY_FILES = {"/dev/socket/genyd", "/dev/socket/baseband_genyd"};
    // Boot files of the Andy and Nox images
    public static final String[] ANDY_FILES = {"fstab.andy", "ueventd.andy.rc"};
    public static final String[] NOX_FILES = {"fstab.nox", "init.nox.rc", "ueventd.nox.rc"};
    // The tty driver of the Android emulator kernel
    public static final String[] QEMU_DRIVERS = {"goldfish"};
    // The QEMU pipes of the Android emulator
    public static final String[] PIPES = {"/dev/socket/qemud", "/dev/qemu_pipe"};
    // Boot files of x86 images run in VirtualBox
    public static final String[] X86_FILES = {"ueventd.android_x86.rc", "x86.prop", "ueventd.ttVM_x86.rc",
            "init.ttVM_x86.rc", "fstab.ttVM_x86", "fstab.vbox86", "init.vbox86.rc", "ueventd.vbox86.rc"};
    public static final String[] BLUESTACKS_FILES = {"/data/bluestacks.prop", "/data/data/com.bluestacks.home",
            "/data/data/com.bluestacks.settings", "/sdcard/windows/BstSharedFolder"};
    public static final String[] LDPLAYER_FILES = {"/system/bin/ldinit", "/system/bin/ldmountsf",
            "/system/lib/libldutils.so"};

    // System properties the Android emulator sets
    public static final KeyValue[] PROPERTIES = {
            new KeyValue("init.svc.qemud", null),
            new KeyValue("init.svc.qemu-props", null),
            new KeyValue("qemu.hw.mainkeys", null),
            new KeyValue("qemu.sf.fake_camera", null),
            new KeyValue("qemu.sf.lcd_density", null),
            new KeyValue("ro.bootloader", "unknown"),
            new KeyValue("ro.bootmode", "unknown"),
            new KeyValue("ro.hardware", "goldfish"),
            new KeyValue("ro.kernel.android.qemud", null),
            new KeyValue("ro.kernel.qemu.gles", null),
            new KeyValue("ro.kernel.qemu", "1"),
            new KeyValue("ro.product.device", "generic"),
            new KeyValue("ro.product.model", "sdk"),
            new KeyValue("ro.product.name", "sdk"),
            new KeyValue("ro.serialno", null)
    };

    // Packages that come with emulators
    private static final String[] PACKAGES = {"com.google.android.launcher.layouts.genymotion",
            "com.genymotion", "com.bluestacks", "com.bignox.app", "com.vphone.launcher", "com.ldmnq",
            "com.microvirt"};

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
