// Stand-in for Minecraft's Util (HOST.md).
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    private static final ExecutorService IO_POOL = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "IO-Worker");
        thread.setDaemon(true);
        return thread;
    });

    private Util() {
    }

    public static ExecutorService ioPool() {
        return IO_POOL;
    }
}
