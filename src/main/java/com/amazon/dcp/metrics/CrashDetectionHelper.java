/*
 * Installs itself as the process-wide default uncaught exception handler, turns each crash into a
 * text report saved to one private file, and then passes the crash on to whichever handler was
 * installed before. A report is built by filling a map with named fields: time, package details,
 * stack traces and a thread dump, then a hash-based crash ID that reads earlier fields. The map is
 * formatted and written to disk. On the next fresh set-up, a saved report is handed to the metrics
 * service as a read-only file descriptor over a bound service call on a background thread, and the
 * file is deleted once the service accepts it.
 */
package com.amazon.dcp.metrics;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.dcp.framework.BoundServiceCaller;
import com.amazon.dcp.framework.BroadcastIntentFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Catches uncaught exceptions and reports them, then delegates to the actual uncaught exception
 * handler.
 * <p>
 * <strong>Used internally. Do not use in third-party applications.</strong>
 */
public final class CrashDetectionHelper implements Thread.UncaughtExceptionHandler {
    private static final String TAG = CrashDetectionHelper.class.getName();
    /**
     * Single crash log in the app's private files directory; each save overwrites it, so only the
     * latest crash waits to be sent.
     */
    private static final String CRASH_LOG_FILENAME = "crashlog.amzcl";

    private static final boolean LOG_CONTENTS = false;

    // Keys for report components
    private static final String STACK_TRACE = "stackTrace";
    private static final String STACK_TRACE_EXTENDED = "stackTraceExtended";
    private static final String THREAD_DUMP = "threadDump";
    private static final String CRASH_TIME = "crashTime";
    private static final String PACKAGE_FILE_PATH = "packageFilePath";
    private static final String PACKAGE_NAME = "packageName";
    private static final String PACKAGE_VERSION_CODE = "packageVersionCode";
    private static final String PACKAGE_VERSION_NAME = "packageVersionName";
    private static final String ANDROID_BUILD_VERSION = "androidBuildVersion";
    private static final String CRASH_ID = "crashId";

    /**
     * Picks out the parts of a trace that go into the crash ID: dotted names ending in Exception
     * or Error, and each one-line "at ...(...)" frame. For "java.lang.IllegalStateException: boom"
     * followed by "at a.B.run(B.java:10)", it matches the class name and the frame, and the
     * message "boom" is left out.
     */
    private static final String REGEX_STACK_TRACE_DATA = "([a-zA-Z0-9_.]+(Exception|Error))|(at\\s.*\\(.*\\))";

    /**
     * Static, so it is shared by all instances; uploads run on it one at a time, away from the
     * thread that calls useService.
     */
    private static final ExecutorService SINGLE_THREADED_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Action and extra used by incrementActivityCounter; the extra carries the package whose
     * counter is to be bumped.
     */
    public static final String INTENT_ACTION_INCREMENT_ACTIVITY_COUNTER =
            "com.amazon.dcp.metrics.action.ACTIVITY_COUNTER";
    public static final String INTENT_EXTRA_ACTIVITY_COUNTER_PACKAGE =
            "com.amazon.dcp.metrics.ACTIVITY_COUNTER_PACKAGE";

    /**
     * Holds the application context when one exists, because the helper stays reachable from the
     * global handler slot for as long as it is installed.
     */
    private final Context mContext;
    private final String mDomain;
    /**
     * Default handler that was in place before this one; may be null. It is set by
     * setUpCrashDetection rather than the constructor, receives each crash after saving, and is
     * restored by tearDownCrashDetection.
     */
    private Thread.UncaughtExceptionHandler mPreviousHandler;

    /**
     * Constructs a CrashDetectionHelper.
     *
     * @param context
     *            The application to listen for crashes in.
     * @param domain
     *            The domain of the application to listen for crashes in. Usually this will be the
     *            package name.
     */
    private CrashDetectionHelper(final Context context, final String domain) {
        mDomain = domain;

        // prevent context leaks by saving the application context
        if (context.getApplicationContext() != null) {
            mContext = context.getApplicationContext();
        } else {
            mContext = context;
        }
    }

    /**
     * Enables crash detection. Use the package name as the domain.
     *
     * @param context
     *            The application to listen for crashes in.
     */
    public static CrashDetectionHelper setUpCrashDetection(final Context context) {
        // The package name becomes the domain that is sent along with uploaded reports.
        return setUpCrashDetection(context, context.getPackageName());
    }

    /**
     * Enables crash detection.
     *
     * @param context
     *            The application to listen for crashes in.
     * @param domain
     *            The domain of the application to listen for crashes in. Usually this will be the
     *            package name.
     */
    public static CrashDetectionHelper setUpCrashDetection(final Context context, final String domain) {
        // Repeat calls are harmless: if a helper is already the default handler, it is returned
        // unchanged and the given context and domain are ignored. A null context yields null. The
        // previous handler is captured before the swap so that the chain is kept, and a leftover
        // report is sent only on a fresh install.
        CrashDetectionHelper helper;

        if (context == null) {
            Log.e(TAG, "Could not set up crash detection, context is null");

            // do nothing, can't set up crash recovery
            helper = null;

        } else if (Thread.getDefaultUncaughtExceptionHandler() instanceof CrashDetectionHelper) {
            Log.i(TAG, "Crash detector already set up.");
            helper = (CrashDetectionHelper) Thread.getDefaultUncaughtExceptionHandler();
        } else {
            Log.i(TAG, "Setting up crash detector.");
            helper = new CrashDetectionHelper(context, domain);

            // set up the crash detector
            helper.mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(helper);

            // Send crash report from last execution if report is found
            if (helper.sendReportIfNeeded()) {
                Log.i(TAG, "Crash detected from previous execution, sending report...");
            }
        }

        return helper;
    }

    /**
     * Increments the counter associated with the calling application's package name.
     * 
     * @param context
     *            the application context.
     * @param packageName
     *            the package to increment the counter for.
     */
    public static void incrementActivityCounter(final Context context, final String packageName) {
        final Intent intent = BroadcastIntentFactory.createIntent(INTENT_ACTION_INCREMENT_ACTIVITY_COUNTER);
        intent.putExtra(INTENT_EXTRA_ACTIVITY_COUNTER_PACKAGE, packageName);
        // Only receivers that hold the named metrics permission get this broadcast.
        context.sendBroadcast(intent, "com.amazon.dcp.metrics.permission.METRICS_PERMISSION");
    }

    /**
     * Reports a crash immediately and writes it to the crash log file.
     * 
     * @param e
     *            the exception to report.
     */
    public static void reportCrash(final Throwable e) {
        // Saves a report for an exception the caller caught, without forwarding it to the previous
        // handler, so the process keeps running. setUpCrashDetection must have run first;
        // otherwise an UnsupportedOperationException wrapping e is thrown.
        if (Thread.getDefaultUncaughtExceptionHandler() instanceof CrashDetectionHelper) {
            final CrashDetectionHelper helper = (CrashDetectionHelper) Thread.getDefaultUncaughtExceptionHandler();
            helper.saveCrash(e);
        } else {
            throw new UnsupportedOperationException("Crash detection helper was not set up", e);
        }
    }

    /**
     * Disables crash detection by removing this CrashDetectionHelper as the global error handler.
     */
    public void tearDownCrashDetection() {
        // Checks only that some helper is the default, not this exact instance, and then restores
        // this instance's saved previous handler.
        if (Thread.getDefaultUncaughtExceptionHandler() instanceof CrashDetectionHelper) {
            Log.i(TAG, "Tearing down crash detector.");
            Thread.setDefaultUncaughtExceptionHandler(mPreviousHandler);
        } else {
            Log.i(TAG, "Crash detector already torn down.");
        }
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable e) {
        // The report is written before forwarding because the previous handler may end the
        // process; with no previous handler, saving is all that happens.
        saveCrash(e);

        // forward to previous exception handler
        if (mPreviousHandler != null) {
            mPreviousHandler.uncaughtException(thread, e);
        }
    }

    private void saveCrash(final Throwable e) {
        Log.v(TAG, "=========================");
        Log.v(TAG, "CRASH HAS OCCURRED", e);
        Log.v(TAG, "Collecting details and saving to disk");
        Log.v(TAG, "=========================");

        // Any Exception from collecting or writing is logged here, so it does not escape into the
        // crash path.
        try {
            final HashMap<String, String> details = collectCrashDetails(e);
            saveToFile(details);
        } catch (final Exception ex) {
            Log.e(TAG, "Could not handle uncaught exception", ex);
        }
    }

    private HashMap<String, String> collectCrashDetails(final Throwable e) {
        final HashMap<String, String> details = new HashMap<String, String>();

        // Order matters: collectCrashID reads the package name and stack trace entries, so it runs
        // after those steps. Each step catches its own errors, so a failing step leaves its keys
        // absent instead of losing the whole report.
        collectCrashTime(details);
        collectPackageDetails(details);

        collectStackTrace(e, details);
        collectThreadDump(details);

        collectCrashID(details);

        return details;
    }

    private void collectCrashTime(final HashMap<String, String> details) {
        try {
            details.put(CRASH_TIME, new Date().toString());
        } catch (final Exception e) {
            Log.e(TAG, "Error while capturing time details", e);
        }
    }

    private void collectPackageDetails(final HashMap<String, String> details) {
        try {
            // Put before the package lookup, so the Android release is still recorded if
            // getPackageInfo throws.
            details.put(ANDROID_BUILD_VERSION, Build.VERSION.RELEASE);
            final PackageManager pm = mContext.getPackageManager();
            final PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);

            details.put(PACKAGE_FILE_PATH, mContext.getFilesDir().getAbsolutePath());
            details.put(PACKAGE_NAME, pi.packageName);
            details.put(PACKAGE_VERSION_CODE, Integer.toString(pi.versionCode));
            details.put(PACKAGE_VERSION_NAME, pi.versionName);
        } catch (final Exception e) {
            Log.e(TAG, "Error while capturing package details", e);
        }
    }

    private void collectStackTrace(final Throwable e, final HashMap<String, String> details) {
        try {
            final StringBuilder stackTrace = new StringBuilder();

            // Print out all causes for throwable.
            Writer result = new StringWriter();
            PrintWriter printWriter = new PrintWriter(result);
            // Throwable.printStackTrace also prints the cause chain as "Caused by:" sections, so
            // the STACK_TRACE entry already mentions causes, in shortened form.
            e.printStackTrace(printWriter);
            stackTrace.append(result.toString());

            // The top-level stack trace alone
            details.put(STACK_TRACE, stackTrace.toString());

            // Attach stack trace for parent causes
            Throwable nextCause = e.getCause();
            // Appends each cause's own full trace after a separator, using a fresh writer for each
            // cause. For e caused by c1, which is caused by c2, the extended entry is trace(e),
            // separator, trace(c1), separator, trace(c2).
            while (nextCause != null) {
                printWriter.close();
                result.close();

                result = new StringWriter();
                printWriter = new PrintWriter(result);
                stackTrace.append("\nFull stack trace of next cause...\n");
                nextCause.printStackTrace(printWriter);

                nextCause = nextCause.getCause();
                stackTrace.append(result.toString());
            }

            printWriter.close();
            result.close();

            details.put(STACK_TRACE_EXTENDED, stackTrace.toString());
        } catch (final Exception ex) {
            Log.e(TAG, "Error while capturing stack trace", ex);
        }
    }

    private void collectThreadDump(final HashMap<String, String> details) {
        try {
            final StringBuilder threadDump = new StringBuilder();

            // Takes a snapshot of every live thread's stack at crash time.
            final Map<Thread, StackTraceElement[]> threadStackTraces = Thread.getAllStackTraces();
            final Iterator<Map.Entry<Thread, StackTraceElement[]>> stackTracesEntrySets =
                    threadStackTraces.entrySet().iterator();

            while (stackTracesEntrySets.hasNext()) {
                final Map.Entry<Thread, StackTraceElement[]> entry = stackTracesEntrySets.next();

                final Thread thread = entry.getKey();
                final StackTraceElement[] stackTraceElement = entry.getValue();

                // Each thread becomes a tab-indented block such as "Thread : 1/main", then its
                // alive, interrupted and daemon flags, then one "at" line per frame; the "/name"
                // part is left off when the name is null or empty.
                threadDump.append("\n\tThread : " + thread.getId());

                if ((thread.getName() != null) && !thread.getName().isEmpty()) {
                    threadDump.append("/" + thread.getName());
                }
                threadDump.append("\n");

                threadDump.append("\tisAlive : " + thread.isAlive() + "\n");
                threadDump.append("\tisInterrupted : " + thread.isInterrupted() + "\n");
                threadDump.append("\tisDaemon : " + thread.isDaemon() + "\n");

                for (int i = 0; i < stackTraceElement.length; i++) {
                    threadDump.append("\t\tat " + stackTraceElement[i] + "\n");
                }
            }

            details.put(THREAD_DUMP, threadDump.toString());
        } catch (final Exception ex) {
            Log.e(TAG, "Error while capturing thread dump", ex);
        }
    }

    private static void collectCrashID(final HashMap<String, String> details) {
        try {
            final StringBuilder hashStringBuilder = new StringBuilder();
            MessageDigest digester;
            // The ID hashes the package name plus the regex matches from the top-level trace. The
            // same throw site in the same package therefore gives the same ID, while the time and
            // exception messages do not change it. Frame line numbers are part of the matches, so
            // moving code can change the ID.
            String crashId = "";

            // Appending Package Name
            hashStringBuilder.append(details.get(PACKAGE_NAME));

            // Appending regex matched stacktrace elements
            final String stackTrace = details.get(STACK_TRACE);
            if (stackTrace != null) {
                final Pattern pattern = Pattern.compile(REGEX_STACK_TRACE_DATA);
                final Matcher matcher = pattern.matcher(stackTrace);

                while (matcher.find()) {
                    hashStringBuilder.append(matcher.group());
                }
            }

            // Creating SHA1 Object
            digester = MessageDigest.getInstance("SHA1");

            // Generate the hash
            final byte[] bytes = digester.digest(hashStringBuilder.toString().getBytes("UTF-8"));

            // Convert the byteArray to Hex
            final BigInteger crashIdHex = new BigInteger(bytes).abs();
            // The digest is read as a signed number, made positive and printed in base 16 without
            // leading zeros, so the ID has at most 40 hex digits and is shorter when the leading
            // bits are zero.
            crashId = crashIdHex.toString(16);

            details.put(CRASH_ID, crashId);
        } catch (final Exception ex) {
            Log.e(TAG, "Error while capturing crashId", ex);
        }
    }

    /**
     * Builds two tiers: a fixed summary of chosen fields, then every collected key in alphabetical
     * order, so the stack trace appears in both. A field that was never collected prints as "null"
     * in the summary.
     */
    private String getFormattedReport(final Map<String, String> details) {
        final StringBuilder builder = new StringBuilder();

        // tier 1
        builder.append("=== Crash Report ===\n\n");
        builder.append("Crash ID: " + details.get(CRASH_ID)).append("\n");
        builder.append("Crash Time: " + details.get(CRASH_TIME)).append("\n");
        builder.append("Package Name: " + details.get(PACKAGE_NAME)).append("\n");
        builder.append("Package Version: " + details.get(PACKAGE_VERSION_NAME)).append("\n");
        builder.append("Android Build Version: " + details.get(ANDROID_BUILD_VERSION)).append("\n");
        builder.append("Stack Trace: " + details.get(STACK_TRACE)).append("\n");

        // tier 2
        builder.append("=== Complete details ===\n\n");
        final List<String> keys = new ArrayList<String>(details.keySet());
        Collections.sort(keys);
        String key;
        for (final Iterator<String> iterator = keys.iterator(); iterator.hasNext();) {
            key = iterator.next();
            builder.append(String.format("%s : %s\n", key, details.get(key)));
        }

        return builder.toString();
    }

    private void saveToFile(final HashMap<String, String> details) {
        final String content = getFormattedReport(details);

        if ((content != null) && (content.length() != 0)) {
            FileOutputStream crashLog;
            final String crashId = details.get(CRASH_ID);

            try {
                Log.i(TAG, String.format("Saving crash %s to file: %s", crashId,
                        mContext.getFileStreamPath(CRASH_LOG_FILENAME).getAbsolutePath()));

                // Wait until any other thread is done with the crash log before writing a new one
                synchronized (CrashDetectionHelper.class) {
                    // MODE_PRIVATE truncates any existing log. The class-wide lock keeps two
                    // threads of this process that crash at once from interleaving their writes.
                    crashLog = mContext.openFileOutput(CRASH_LOG_FILENAME, Context.MODE_PRIVATE);
                    try {
                        crashLog.write(content.getBytes());
                    } finally {
                        crashLog.close();
                    }
                }
            } catch (final FileNotFoundException e) {
                Log.e(TAG, "Could not save crash report to file", e);
            } catch (final IOException e) {
                Log.e(TAG, "Could not save crash report to file", e);
            }
        }
    }

    /*
     * Returns true if there is a crash report from the last execution.
     */
    public boolean hasCrashReport() {
        // True while a saved report is pending, from this run or an earlier one. The file is
        // removed only after the service accepts it, or when no metrics service is found.
        final File file = mContext.getFileStreamPath(CRASH_LOG_FILENAME);
        return file.exists();
    }

    /*
     * Clears any crash report from the last execution.
     */
    boolean deleteCrashReport() {
        // Delete the crash report.
        return mContext.deleteFile(CRASH_LOG_FILENAME);
    }

    /**
     * Returns true when a report file existed and a metrics service was found, even if the upload
     * later fails or is still in progress. Returns false when there is no file, or when there is
     * no service, in which case the file is deleted so it is not retried.
     */
    private boolean sendReportIfNeeded() {
        boolean retval = false;
        final File file = mContext.getFileStreamPath(CRASH_LOG_FILENAME);
        if (file.exists()) {
            try {
                final MetricsServiceIntentFactory intentFactory = MetricsServiceIntentFactory.findMetricsService(mContext);
                if (intentFactory == null) {
                    Log.i(TAG, "No Amazon Central Service to send crash reports to. Aborting crash report.");

                    // Delete the crash report.
                    if (!deleteCrashReport()) {
                        Log.e(TAG, "Couldn't delete old crash log " + CRASH_LOG_FILENAME);
                    }
                    return retval;
                }
                // From here on the descriptor belongs to the upload. It is closed in the executor
                // task's finally block, or just below if the call fails.
                final ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file,
                        ParcelFileDescriptor.MODE_READ_ONLY);

                final BoundServiceCaller caller = new BoundServiceCaller(mContext, intentFactory.buildIntent(),
                        Context.BIND_AUTO_CREATE) {
                    @Override
                    protected void useService(final IBinder service) throws RemoteException {
                        // The remote call is queued on the shared executor instead of being made
                        // inside useService. Afterwards the task always unbinds and closes the
                        // descriptor, whether the send succeeded or not.
                        SINGLE_THREADED_EXECUTOR.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    sendCrash(service);
                                } catch (final RemoteException e) {
                                    Log.e(TAG, "Sending crash failed: " + e.getMessage());
                                } finally {
                                    unbind();
                                    try {
                                        pfd.close();
                                    } catch (final IOException e) {
                                        Log.e(TAG, "Could not close crash log " + CRASH_LOG_FILENAME, e);
                                    }
                                }
                            }
                        });
                    }

                    private void sendCrash(final IBinder service) throws RemoteException {
                        Log.d(TAG, "Bound to service, sending crash report...");

                        final boolean retval = IMetricsService.Stub.asInterface(service).sendCrashReport(pfd,
                                mDomain);
                        // Only an accepted report is deleted. A rejected or failed send leaves the
                        // file for the next fresh set-up to retry.
                        if (retval) {
                            Log.d(TAG, "Crash report send successfully, deleting local file...");

                            // Delete the crash report.
                            if (!deleteCrashReport()) {
                                Log.e(TAG, "Couldn't delete old crash log " + CRASH_LOG_FILENAME);
                            }
                        } else {
                            Log.d(TAG, "Crash report failed to send, keeping local file...");
                        }
                    }
                };
                // When call reports failure, the descriptor is closed here and the report file
                // stays on disk for a later attempt.
                if (!caller.call()) {
                    pfd.close();
                }
            } catch (final IOException e) {
                Log.e(TAG, "Could not send crash report", e);
            }
            // Set even after an IOException above, so the caller still logs that a crash from the
            // previous run was found.
            retval = true;
        }

        return retval;
    }
}
