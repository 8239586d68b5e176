/*
 * Static error logger that joins its arguments into one line and writes it to the Android log
 * under TAG. Each line carries the thread id and the milliseconds since the previous e(Object...)
 * call, and is also copied into the RunningLog file.
 */
package com.example.bletohud.bleDevice.log;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class L {
    public static String TAG = "123";
    private static final StringBuffer sb = new StringBuffer();
    /**
     * Starts at 0, so the first call reports the whole current time in milliseconds as useTime.
     */
    private static long timeOld;//毫秒

    /**
     * Uses one shared StringBuffer for every call, so the method is synchronized.
     */
    public static synchronized void e(Object... args) {
        //允许null
        sb.setLength(0);
        for (Object arg : args) {
            //跳过null与空字符串
            if (arg != null && !"".equals(arg)) {
                sb.append(String.valueOf(arg));
                sb.append(" ");
            }
        }
        Log.e(TAG, "thread: " + Thread.currentThread().getId() + "\tuseTime=" + (System.currentTimeMillis() - timeOld) + "\t" + sb.toString());
        RunningLog.getInstance().e(sb.toString());
        timeOld = System.currentTimeMillis();
    }


    /**
     * Writes the stack trace to both logs. It does not touch sb or timeOld, so it needs no lock.
     */
    public static void e(Throwable throwable) {
        if (throwable == null) return;
        StringWriter sw = new StringWriter();
        throwable.printStackTrace(new PrintWriter(sw));
        Log.e(TAG, sw.toString());
        RunningLog.getInstance().e(sw.toString());
    }

}
