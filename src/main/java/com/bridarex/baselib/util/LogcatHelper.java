/*
 * Saves the device log to a timestamped file by starting a `logcat -f` process. It then finds that
 * process again in `ps` output so it can be killed later. start must run first, because it sets
 * logPath and logcatProcess, which writeLine and killLogcat rely on. writeLine appends the app's
 * own lines to the same file, and clearLogcat empties the log buffer without regard to either.
 */
package com.bridarex.baselib.util;

import android.annotation.SuppressLint;
import android.content.Context;

import com.blankj.utilcode.util.FileUtils;

import app.config.AppConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class LogcatHelper {
    public static LogcatHelper instance;
    public ProcessInfo appProcess;
    public ProcessInfo logcatProcess;
    public String logPath;
    public final String TAG = AppConstants.LOG_TAG;

    public static LogcatHelper getInstance() {
        if (null == instance) {
            synchronized (LogcatHelper.class) {
                if (null == instance) {
                    instance = new LogcatHelper();
                }
            }
        }
        return instance;
    }

    public void writeLine(String msg) {
        // Until start has created the log file, this check ends the call, so writing early is
        // silently lost.
        if (!FileUtils.isFileExists(logPath)) {
            return;
        }
        Writer writer = null;
        try {
            // The file is opened in append mode and closed again on each call. Each message is
            // written after a CRLF, so it starts on a new line.
            writer = new FileWriter(logPath, true);
            writer.write("\r\n");
            writer.write(msg);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != writer) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                    ignored.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true when the path already exists, whatever kind of entry it is, or when mkdirs
     * makes it. It returns false only if creation fails.
     */
    public final boolean ensureDir(String dirPath) {
        boolean result = true;
        File file = new File(dirPath);
        if (!file.exists()) {
            result = file.mkdirs();
        }
        return result;
    }

    @SuppressLint("SimpleDateFormat")
    /*
     * params:Context context,String dirName,String parentDirPath
     */
    public void start(Context context, String dirName, String parentDirPath) {
        // The app's own entry is the first `ps` line that ends with its package name. If there is
        // no match, start returns before any file or process is set up.
        ArrayList<String> appList = listProcesses(context.getPackageName());
        if (appList.size() == 0) {
            return;
        }

        appProcess = new ProcessInfo(appList.get(0));

        try {
            if (ensureDir(parentDirPath)) {
                // The name is a 14-digit local timestamp plus "_log.txt", so each start writes a
                // new file under parentDirPath/dirName. logPath is only set when the parent
                // directory exists or can be made.
                String format = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
                logPath = parentDirPath + File.separator + dirName + File.separator + format + "_log.txt";
            }

            FileUtils.createOrExistsFile(logPath);
            // The Process object returned here is not kept, which is why the logcat process is
            // looked up again through `ps` below.
            Runtime.getRuntime().exec("logcat -f " + logPath);

            ArrayList<String> logcatList = listProcesses("logcat");
            if (logcatList.size() == 0) {
                return;
            }

            // The logcat process chosen is the first `ps` line ending in "logcat" that has the
            // same user column as the app's own process.
            logcatProcess = findLogcatProcess(logcatList);


        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void clearLogcat() {
        try {
            Runtime.getRuntime().exec("logcat -c");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void killLogcat() {
        if (null == logcatProcess) {
            return;
        }

        try {
            // The pid comes from the second `ps` column as parsed by ProcessInfo.
            Runtime.getRuntime().exec("kill " + ProcessInfo.getPid(logcatProcess));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getLogPath() {
        return logPath;
    }

    public final ProcessInfo findLogcatProcess(ArrayList<String> logList) {
        if (null == logList) {
            return null;
        }
        for (String process : logList) {
            ProcessInfo processInfo = new ProcessInfo(process);
            // The entries are compared by their user column alone, so any other logcat process run
            // under that same user can also be matched.
            if (ProcessInfo.getUser(processInfo).equals(ProcessInfo.getUser(appProcess))) {
                return processInfo;
            }
        }
        return null;
    }

    public static class ProcessInfo {
        public String user;
        public String pid;
        public String ppid;
        public String vsz;
        public String rss;
        public String wchan;
        public String addr;
        public String name;

        /**
         * Splits one `ps` line on runs of spaces and maps the tokens by position. Token 7 is
         * skipped, and the name comes from token 8. For example, "u0_a1 100 1 900 80 ep_poll 0 S
         * com.app" gives user u0_a1, pid 100 and name com.app. A line with fewer than 9 tokens
         * throws IndexOutOfBoundsException. A null line leaves every field null.
         */
        public ProcessInfo(String line) {
            if (null == line) {
                return;
            }
            ArrayList<String> stringList = new ArrayList<>();

            // split the ps line on runs of spaces
            for (int i = 0; i < line.length(); ++i) {
                if (line.charAt(i) != ' ') {
                    int end = i + 1;
                    while (end < line.length() && line.charAt(end) != ' ') {
                        ++end;
                    }

                    String temp = line.substring(i, end);
                    stringList.add(temp);

                    // end already points at the space after the token, and the loop's ++i steps
                    // past it, so the scan resumes at the next character.
                    i = end;
                }
            }

            user = stringList.get(0);
            pid = stringList.get(1);
            ppid = stringList.get(2);
            vsz = stringList.get(3);
            rss = stringList.get(4);
            wchan = stringList.get(5);
            addr = stringList.get(6);
            name = stringList.get(8);
        }

        public static String getUser(ProcessInfo processInfo) {
            return processInfo.user;
        }

        public static String getPid(ProcessInfo info) {
            return info.pid;
        }

        @Override
        public String toString() {
            return new StringBuffer()
                    .append(user)
                    .append(" ")
                    .append(pid)
                    .append(" ")
                    .append(ppid)
                    .append(" ")
                    .append(vsz)
                    .append(" ")
                    .append(rss)
                    .append(" ")
                    .append(wchan)
                    .append(" ")
                    .append(addr)
                    .append(" ")
                    .append(name).toString();
        }
    }

    /**
     * Runs `ps` and keeps each output line that ends with processName. Because this is a suffix
     * match, any process whose name ends in the same text also counts. If an IOException occurs,
     * the lines gathered so far are returned.
     */
    public final ArrayList<String> listProcesses(String processName) {
        ArrayList<String> processList = new ArrayList<>();
        try {
            Process process = Runtime.getRuntime().exec("ps");
            InputStream inputStream = process.getInputStream();
            InputStreamReader isr = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(isr);

            String line = null;
            while (null != (line = reader.readLine())) {
                if (line.endsWith(processName)) {
                    processList.add(line);
                }
            }

            reader.close();
            isr.close();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return processList;
    }
}
