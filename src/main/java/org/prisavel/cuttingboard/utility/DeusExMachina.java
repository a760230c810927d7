package org.prisavel.cuttingboard.utility;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.InvalidPathException;

import org.apache.commons.lang3.SystemUtils;
import org.prisavel.cuttingboard.CuttingBoard;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;

/**
 * Helper class that attempts to prevent more than one instance of the application running at any one time.
 */
public class DeusExMachina {
    // constants
    private static final String defLockFilenameExtension = "lock";
    /**
     * Lock file name is the main class's simple name lower-cased plus ".lock".
     */
    private static final String lockFileName = CuttingBoard.class.getSimpleName().toLowerCase() + "." + defLockFilenameExtension;
    private static final String fqLockDirectoryName = SystemUtils.USER_HOME;
    private static final String fqLockFileName = fqLockDirectoryName + File.separator + lockFileName;
    // statics
    static File file;
    static FileChannel fileChannel;
    static FileLock lock;
    static Boolean running = false;

    /**
     * Static method that checks whether the application can be launched, i.e. no other instance of the application is running.
     *
     * @return boolean :: True = application launchable; False = instance for application already running
     */
    public static Boolean launchable() {
        try {
            // On Windows the lock sits directly in the home directory. Elsewhere the file name is
            // appended to the run-time directory with no separator added.
            String lockFileNameFq = SystemUtils.IS_OS_WINDOWS ? fqLockFileName : ProvisionIf.getRunTimeDirectory(fqLockDirectoryName) + lockFileName;
            file = new File(lockFileNameFq);

            // An existing file counts as usable; only a held lock refuses the launch.
            running = file.exists() || file.createNewFile();	// a file left by a crash is re-used: only a held lock refuses the launch
            if (running) {
                fileChannel = new RandomAccessFile(file, "rw").getChannel();
                // tryLock returns null at once when another process holds the lock. The channel
                // stays open while running, because closing it releases the lock.
                lock = fileChannel.tryLock();
            }
            // A null lock covers both a competing instance and a file that could not be created.
            // Either way the answer is false.
            if (lock == null) {
                if (fileChannel != null) {
                    fileChannel.close();
                }

                running = false;
            } else {
                // The hook is registered only once the lock is held, so only the owning instance
                // deletes the file at shutdown.
                Runtime.getRuntime().addShutdownHook(new ShutdownCallback());
            }
        } catch (IOException | InvalidPathException e) {
            // Errors are printed, not thrown; running keeps the value it had when the error
            // occurred.
            System.out.println("@ launchable(): " + e.toString());
        }

        return running;
    }

    public static void unlockFile() {
        // release and delete file lock
        try {
            if (lock != null) {
                lock.release();
            }
            fileChannel.close();
            file.delete();

            running = false;
        } catch (IOException e) {
            System.out.println("@ unlockFile(): " + e.toString());
        }
    }

    /**
     * Helper class that supports call to unlockFile prior to shutdown.
     */
    static class ShutdownCallback extends Thread {
        @Override
        public void run() {
            unlockFile();
        }
    }
}
