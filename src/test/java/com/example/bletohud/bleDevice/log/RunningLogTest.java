/*
 * Checks RunningLog end to end in a scratch folder: it points the singleton at the folder, logs
 * one line through L.e, releases it, then reads today's UTC+8 log file. It also checks the
 * clean-up, which must delete a dated file eight days old, keep yesterday's and log one error line
 * for a name that is not a date. The default path is restored in the finally block so later tests
 * log as before.
 */
package com.example.bletohud.bleDevice.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RunningLogTest {
    /**
     * Milliseconds in one day, kept as long so multiples of it don't overflow int.
     */
    private static final long ONE_DAY = 24L * 3600 * 1000;

    @Test
    public void writesTodaysFileAndDeletesOldOnes() throws Exception {
        File dir = new File("target/log-clean-up");
        dir.mkdirs();
        // Empties the folder so files from an earlier run don't change what the clean-up finds or
        // how often the error line appears.
        for (File file : dir.listFiles()) {
            file.delete();
        }
        // RunningLog names its files by the date in UTC+8.
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        long now = System.currentTimeMillis();
        // Eight days back is expected to be deleted and one day back to survive.
        File old = new File(dir, day.format(now - 8 * ONE_DAY) + ".log");
        File yesterday = new File(dir, day.format(now - ONE_DAY) + ".log");
        // A name that holds no date makes the clean-up log one error line.
        File stray = new File(dir, "notes.txt");
        assertTrue(old.createNewFile() && yesterday.createNewFile() && stray.createNewFile());

        RunningLog log = RunningLog.getInstance();
        // Released before the path change so the logger starts from a released state.
        log.release();
        assertTrue(log.setLogPath(dir.getPath()));
        try {
            L.e("hello", null, 42);
            log.release();
            String today = new String(Files.readAllBytes(new File(dir, day.format(now) + ".log").toPath()));
            // The expected text carries no trace of the null argument, only the other values
            // joined with spaces.
            assertTrue(today, today.contains("data:hello 42 "));
            // A split limit of -1 keeps trailing empty pieces, so the piece count minus one is the
            // exact number of matches: the stray file must be reported once.
            assertEquals(today, 1, today.split("fileNeedJudgeToDeleteL=errornotes.txt", -1).length - 1);
            assertFalse(old.exists());
            assertTrue(yesterday.exists());
        } finally {
            log.setLogPath("target/log");
        }
    }
}
