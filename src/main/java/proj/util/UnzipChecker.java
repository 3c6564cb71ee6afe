/*
 * Watchdog for an unzip step: check() starts a thread that wakes every half second and, once
 * TIME_OUT passes since the start time with no restart(), logs an error and sends message 97 to
 * the shared handler. finish() or finishAll() clears the running flag so the loop exits without
 * notifying. The handler, logger and list are static and shared by all checkers.
 */
package proj.util;

import android.os.Handler;

import java.util.LinkedList;

import proj.debug.Logger;
import proj.entry.Constant;

//用于检测解压线程是否超时, 若超时在1分钟以上则通知handler
public class UnzipChecker implements Runnable, Constant {

    private static Handler handler = null;
    private static Logger logger = null;
    private static LinkedList<UnzipChecker> list
        = new LinkedList<UnzipChecker>();
    /**
     * Set when the checker is built and reset by restart(), so the timeout counts from the latest
     * restart.
     */
    private long start = System.currentTimeMillis();

    /**
     * Volatile because finish() runs on a different thread from the one looping in run().
     */
    private volatile boolean running = true;

    private static final int INTERVAL = 500;
    private static final long TIME_OUT = 60000L;

    private UnzipChecker() {
    }

    /*
     * 启动新的checker线程
     */
    public static UnzipChecker check() {
        // Logger and handler must be set before this, because run uses both. Each checker stays in
        // list until its run ends, so finishAll can stop it.
        UnzipChecker ch = new UnzipChecker();
        new Thread(ch).start();
        synchronized (list) {
            list.add(ch);
        }

        return ch;
    }

    public static void finishAll() {
        synchronized (list) {
            for (UnzipChecker ch : list) {
                ch.finish();
            }
        }
    }

    public static void setHandler(Handler handler) {
        UnzipChecker.handler = handler;
    }

    public static void setLogger(Logger logger) {
        UnzipChecker.logger = logger;
    }

    public void finish() {
        this.running = false;
    }

    public void restart() {
        start = System.currentTimeMillis();
    }

    @Override
    public void run() {
        logger.debug("unzip checker" + this + " start");
        try {
            long cur;
            do {
                cur = System.currentTimeMillis();
                Thread.sleep(INTERVAL);
            } while((cur - start) < TIME_OUT && running);

            // Checked again because the loop also ends when running is cleared; only a real
            // timeout on a running checker notifies the handler.
            if (running && (cur - start) >= TIME_OUT) {
                logger.error("check decompressing zip file exceed "
                    + TIME_OUT + " seconds!");
                handler.sendEmptyMessage(97);
            }

        } catch (InterruptedException e) {
            logger.error(Util.expandException(e));
        }

        synchronized (list) {
            list.remove(this);
        }
        logger.debug("unzip checker" + this + " finished");
    }
}
