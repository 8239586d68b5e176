/*
 * Appends timestamped entries to per-day files in a directory, each named by year, month and day
 * plus an extension: log for text, dat for bytes and crash for crash entries. One lazily created
 * instance is shared. Every write ends in the synchronized printToFile, which keeps one
 * FileOutputStream open between calls and reopens it when the day number changes, then deletes old
 * files. The v, d, i, w and e families differ only in the level number written into each entry's
 * header.
 */
package com.example.bletohud.bleDevice.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.TimeZone;

public class RunningLog {

    /**
     * This field is static, so setLogPath changes the directory for every caller. An already open
     * stream keeps writing to its old file until it is reopened.
     */
    public static String log_path="/sdcard/RunningLog/dj/log";

    private String log_default_tag="RunningLog";    //默认日志tag,用于v,d,i,w,e

    /**
     * When the current file grows past about 100 MB after a write, the file is deleted and closed,
     * so the next write starts it again.
     */
    public final long MaxSize=100000000;    //日志文件最大值

    /**
     * Passed to JGDateUtils.checkTime along with each file's date and today's date; a file for
     * which checkTime returns false is deleted.
     */
    public  static final int deleBeforeDay = 7;//删除七天前的日志
    StringBuilder sb=new StringBuilder();
    /**
     * Stream for the file currently being appended to. Null means the next write opens a file.
     */
    FileOutputStream fo=null;
    File file=null;
    /**
     * Both fields hold only the day of the month. A new file is opened when the current day number
     * differs from the day the open file was started.
     */
    int curruntDate;      //当前日期,当天..
    int logPrintDate;     //日志保存日期,即构建一个新建的日志时的日期.

    static volatile RunningLog runningLog;
    static Object object=new Object();

    public  static  final int CLOSE=10;
    public	static	final	int		VERBOSE	=	2;
    public	static	final	int		DEBUG			=	3;
    public	static	final	int		INFO		=	4;
    public	static	final	int		WARN	=	5;
    public	static	final	int		ERROR	=	6;
    public	static	final	int		CRASH	=1000;

    /**
     * Double-checked locking: the volatile field lets callers skip the lock once the instance
     * exists, and the second check under the lock stops two threads from each creating one.
     */
    public static  RunningLog getInstance(){
        if (runningLog==null){
            synchronized (object){
                if (runningLog==null){
                    runningLog=new RunningLog();
                }
            }
        }
        return  runningLog;
    }


    /**
     * Returns false only when close throws; fo then stays set and the same stream is kept.
     */
    public	synchronized boolean release(){//释放文件资源
        if(fo != null){
            try {
                fo.close();
                fo = null;
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * 删除7天之前的日志
     */
    private	static	void	deletePastDueLog(){
        // The first eight characters of today's date string are cut into year, month and day, the
        // same way as each file name below.
        String currentTime = JGDateUtils.convertStringNoTime2(System.currentTimeMillis());
        File logDir = new File(log_path);
        String[] fileNeedJudgeToDelete = logDir.list();
        if(fileNeedJudgeToDelete != null){
            for(int i = 0; i < fileNeedJudgeToDelete.length ; i ++){
                // list() returns bare names, so this File only supplies the name; the full path is
                // rebuilt with log_path before deleting.
                File deleteFile = new File(fileNeedJudgeToDelete[i]);
                try{
                    int index = deleteFile.getName().lastIndexOf(".");
                    // A name with no dot, or with fewer than eight characters before the dot,
                    // throws here or below and is only logged.
                    String splitName = deleteFile.getName().substring(0,index);

                    boolean isNeedDelete = JGDateUtils.checkTime(deleBeforeDay,splitName.substring(0, 4) + "-" + splitName.substring(4, 6) + "-" + splitName.substring(6, 8) + " 00:00:00"
                            ,currentTime.substring(0, 4) + "-" + currentTime.substring(4, 6) + "-" + currentTime.substring(6, 8) + " 00:00:00");
                    if(!isNeedDelete){
                        deleteFile = new File(log_path + "/" + deleteFile.getName());
                        boolean isDeleteSuccess = deleteFile.delete();
                        if(!isDeleteSuccess){
                            // This runs inside printToFile on the same thread, so the lock is
                            // re-entered. fo is already open by then, so the nested write goes to
                            // the current file and does not start another cleanup.
                            getInstance().e("deleteFile=errer"+deleteFile);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    getInstance().e("fileNeedJudgeToDeleteL=error"+ fileNeedJudgeToDelete[i]);
                }
            }
        }
    }

    public int v(String msg) {
        return v(log_default_tag, msg);
    }

    public int v(String tag, String msg) {
        return println(VERBOSE, tag, msg);
    }

    public int v(String tag, byte[] data) {
        return printByteToFile(VERBOSE, tag, data, 0, data.length);
    }

    public int v(String tag, byte[] data, int offset, int len) {
        return printByteToFile(VERBOSE, tag, data, offset, len);
    }

    /**
     * The stack trace follows the message after a newline; a null tr adds only the newline.
     */
    public int v(String tag, String msg, Throwable tr) {
        return println(VERBOSE, tag, msg + '\n' + getStackTraceString(tr));
    }

    public int d(String msg) {
        return d(log_default_tag, msg);
    }

    public int d(String tag, String msg) {
        return println(DEBUG, tag, msg);
    }

    public int d(String tag, byte[] data) {
        return printByteToFile(DEBUG, tag, data, 0, data.length);
    }

    public int d(String tag, byte[] data, int offset, int len) {
        return printByteToFile(DEBUG, tag, data, offset, len);
    }

    public int d(String tag, String msg, Throwable tr) {
        return println(DEBUG, tag, msg + '\n' + getStackTraceString(tr));
    }

    public int i(String msg) {
        return i(log_default_tag, msg);
    }

    public int i(String tag, String msg) {
        return println(INFO, tag, msg);
    }

    public int i(String tag, byte[] data) {
        return printByteToFile(INFO, tag, data, 0, data.length);
    }

    public int i(String tag, byte[] data, int offset, int len) {
        return printByteToFile(INFO, tag, data, offset, len);
    }

    public int i(String tag, String msg, Throwable tr) {
        return println(INFO, tag, msg + '\n' + getStackTraceString(tr));
    }

    public int w(String msg) {
        return w(log_default_tag, msg);
    }

    public int w(String tag, String msg) {
        return println(WARN, tag, msg);
    }

    public int w(String tag, byte[] data) {
        return printByteToFile(WARN, tag, data, 0, data.length);
    }

    public int w(String tag, byte[] data, int offset, int len) {
        return printByteToFile(WARN, tag, data, offset, len);
    }

    public int w(String tag, String msg, Throwable tr) {
        return println(WARN, tag, msg + '\n' + getStackTraceString(tr));
    }

    public int w(String tag, Throwable tr) {
        return println(WARN, tag, getStackTraceString(tr));
    }

    /**
     * Unlike L.e, a null argument is written as the text "null" and not skipped. sb is shared by
     * all callers on the instance, so the method is synchronized.
     */
    public synchronized int e(Object... msg) {
        //允许null
        sb.setLength(0);
        for (Object arg : msg) {
            sb.append(String.valueOf(arg));
            sb.append(" ");
        }
        return e(log_default_tag, sb.toString());
    }

    public int e(String msg) {
        return e(log_default_tag, msg);
    }

    public int e(String tag, String msg) {
        return println(ERROR, tag, msg);
    }

    public int e(String tag, byte[] data) {
        return printByteToFile(ERROR, tag, data, 0, data.length);
    }

    public int e(String tag, byte[] data, int offset, int len) {
        return printByteToFile(ERROR, tag, data, offset, len);
    }

    public int e(String tag, String msg, Throwable tr) {
        return println(ERROR, tag, msg + '\n' + getStackTraceString(tr));
    }

    /**
     * A null throwable writes nothing and returns -1. Otherwise the message and the trace go to a
     * file with the crash extension.
     */
    public int crash(String tag, Throwable tr) {
        if (tr == null) return -1;
        return println(CRASH, tag, tr.getMessage() + '\n' + getStackTraceString(tr));
    }

    public int crash(String tag, String msg) {
        return println(CRASH, tag, msg);
    }

    /*
     * 获取和设置日志文件路径
     */
    public String getLogPath() {
        return log_path;
    }

    /**
     * Creates the directory if needed and returns true only if the path is a directory afterwards.
     * Any Throwable counts as failure.
     */
    private boolean checkLogPath(String tempPath) {
        if (tempPath == null)
            return false;
        boolean isCheckOK = false;

        try {
            File logDir = new File(tempPath);
            if (!logDir.exists())
                logDir.mkdirs();
            if (logDir.isDirectory())
                isCheckOK = true;
        } catch (Throwable e) {
        }

        return isCheckOK;
    }

    public boolean setLogPath(String tempPath) {
        boolean isCheckOK = checkLogPath(tempPath);
        if (isCheckOK)
            log_path = tempPath;	// not check success, cannot set;

        return isCheckOK;
    }

    public String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        return sw.toString();
    }


    /**
     * Returns the number of bytes written, header plus payload, or 0 when the directory check
     * fails or a write throws. logFileExt only matters when a stream is opened; while fo is open,
     * every entry goes into the file already open, whatever its extension.
     */
    private synchronized int printToFile(int type, String tag, String logFileExt, byte[] buff, int offset, int len) {
        String dir = getLogPath();
        int ret = 0;
        long logLen = 0;

        // Crash entries go to a file with the .crash extension, opened for that entry alone.
        if (type == CRASH) {
            logFileExt = "crash";
            release();
        }

        if (!checkLogPath(dir))
            return 0;
        // The time is taken in GMT+08:00 whatever the device's time zone. Both the header and the
        // file name use it, so the day rollover follows that zone.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));//东8区域
        int year = cal.get(Calendar.YEAR);// 获取年份
        int month = cal.get(Calendar.MONTH) + 1;// 获取月份
        int day = cal.get(Calendar.DATE);// 获取日期
        int h = cal.get(Calendar.HOUR_OF_DAY);
        int m = cal.get(Calendar.MINUTE);
        int s = cal.get(Calendar.SECOND);
        int ss = cal.get(Calendar.MILLISECOND);
        // Header fields are not zero-padded: 9 hours, 5 minutes and 7 seconds prints as 9:5:7.
        String time = String.format("%d-%d-%d %d:%d:%d.%d", year, month, day, h, m, s, ss);
        String head = String.format("\r\n%s\t(%d)\t(%s)\ttag:%s\tdata:", time, type, "thread:" + Thread.currentThread().getId(), tag);
        // getBytes uses the platform default charset, here and in printMsgToFile.
        byte[] headBuff = head.getBytes();
        // Month and day are padded to two digits, so month 3 and day 7 become 0307 after the year.
        String logFileName = String.format("%s/%d%02d%02d.%s", dir, year, month, day, logFileExt);

        try {
            curruntDate = day;
            // The first write after start or release opens the day's file and clears out old logs.
            if(fo == null){
                //相同天数的,构建到一个文件中
                file = new File(logFileName);
                logPrintDate = day;
                fo = new FileOutputStream(file, true);
                deletePastDueLog();
            }else{
                //日期变化时,关闭之前的文件,然后重新创建当天的日志文件
                if(curruntDate !=  logPrintDate){
                    fo.close();
                    fo = null;
                    file = new File(logFileName);
                    logPrintDate = day;
                    fo = new FileOutputStream(file, true);
                    deletePastDueLog();
                }
                //将同一天的数据放到一个文件中...
            }
            fo.write(headBuff);
            fo.write(buff, offset, len);
            ret = headBuff.length + len;
            if (file != null) {
                logLen = file.length();
                if (logLen > MaxSize) {
                    file.delete();
                    release();
                }
            }
        } catch (Throwable e) {
            // Any failure returns 0. If the stream failed to open, fo is left null, so the next
            // call tries to open it again.
            ret = 0;
        }
        // Closing after a crash entry makes the next ordinary write open the day's log or dat file
        // instead of appending to the crash file.
        if (type == CRASH)
            release();

        return ret;
    }

    /*
     * return length;
     */
    private int printByteToFile(int type, String tag, byte[] buff, int offset, int len) {
        // Returns 0 without writing for a null array, a negative offset or a len larger than the
        // array.
        if (buff == null || offset < 0 || buff.length < len)
            return 0;
        return printToFile(type, tag, "dat", buff, offset, len);
    }

    public int printMsgToFile(int type, String tag, String logMsg) {
        // A null message is written as the text [null].
        if (logMsg == null)
            logMsg = "[null]";
        byte[] buff = logMsg.getBytes();
        return printToFile(type, tag, "log", buff, 0, buff.length);
    }

    /**
     * priority becomes the type number shown in parentheses in the entry header.
     */
    private int println(int priority, String tag, String msg) {
        return printMsgToFile(priority, tag, msg);
    }
}
