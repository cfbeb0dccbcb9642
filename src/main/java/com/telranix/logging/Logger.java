package com.telranix.logging;

import com.telranix.api.TelraNixCore;
import com.telranix.api.TelraNixException;
import com.telranix.priv.ValueBouncer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

/**
 * This class logs TelraNixCore objects to gzipped log files, written by a background thread. It has methods
 * that allow to create a logger instance from a stream or configuration file with the following properties:
 * <p/>
 * logDir            - directory for the log files, must be set
 * [bufferCapacity]  - buffer size, defaults to 1000
 * [maxLogFileSize]  - maximum logging file size in bytes, defaults to 2000000000
 */
public class Logger {
    public static final String METADATA_KEY_BENCHMARK_ID = "bi";
    /**
     * SimpleDateFormat is not thread-safe, so each logger has its own; it is used only from
     * createNewLoggingFile, which runs in the constructor and then only on the logger thread.
     */
    private final SimpleDateFormat logFileFormat =
        new SimpleDateFormat("'di-'yyyy'-'MM'-'dd'T'HH'-'mm'-'ss'-'SSS'.log.gz'");

    private final File loggingDirectory;
    private final int maxLogFileSize;
    private final int bufferCapacity;

    private String currentLogFilePath;
    /**
     * Wraps the file stream beneath the gzip layer, so size() counts compressed bytes already
     * passed down. It is an int counter, which is why the size limit is capped below
     * Integer.MAX_VALUE.
     */
    private DataOutputStream dataCounter;
    private OutputStream outputStream;
    /**
     * Written by callers and by the logger thread when it fails, and read by both, hence volatile.
     */
    private volatile boolean isShutdown;
    private BlockingQueue<LogRequest> logQueue;
    private Thread loggerThread;

    /**
     * Creates a new Logger from the configuration provided in the logConfiguration InputStream.
     * logDir            - directory for the log files, must be set
     * [bufferCapacity]  - buffer size, defaults to 1000
     * [maxLogFileSize]  - maximum logging file size in bytes, defaults to 2000000000
     * <p/>
     * The bufferCapacity parameter must be between 10 and 100000.
     * The maxLogFileSize must be at least 1000000 Bytes and no more than 2000000000 Bytes.
     *
     * @param logConfiguration the configuration in properties format
     *
     * @return an instance of Logger with the parameters provided in the given configuration.
     *
     * @throws TelraNixException if any of the params are invalid, or it there was an issue loading the configuration.
     */
    public static Logger instantiateFromStream(final InputStream logConfiguration) throws TelraNixException {
        ValueBouncer.throwExceptionIfNull(logConfiguration, "logConfiguration");

        LoggerProperties loggerProperties = new LoggerProperties(logConfiguration);
        return loggerProperties.getLogger();
    }

    /**
     * Creates a new Logger from the configuration provided in the logConfiguration File.
     * logDir            - directory for the log files, must be set
     * [bufferCapacity]  - buffer size, defaults to 1000
     * [maxLogFileSize]  - maximum logging file size in bytes, defaults to 2000000000
     * <p/>
     * The bufferCapacity parameter must be between 10 and 100000.
     * The maxLogFileSize must be at least 1000000 Bytes and no more than 2000000000 Bytes.
     *
     * @param logConfiguration the configuration file
     *
     * @return an instance of Logger with the parameters provided in the configuration file given.
     *
     * @throws TelraNixException its wrapping any thrown exception or error.
     */
    public static Logger instantiateFromFile(final File logConfiguration) throws TelraNixException {
        ValueBouncer.throwExceptionIfNull(logConfiguration, "logConfiguration");

        try (FileInputStream inputStream = new FileInputStream(logConfiguration)) {
            LoggerProperties loggerProperties = new LoggerProperties(inputStream);
            return loggerProperties.getLogger();
        } catch (Exception ex) {
            throw new TelraNixException(
                "Error creating Logger from configuration file: " + logConfiguration.getAbsolutePath(), ex);
        }
    }

    /**
     * Returns the String representation of the given TelraNixCore instance. The TelraNixCore
     * instance will be serialized as uncompressed JSON and the metaData will be added to the resulting JSON.
     *
     * @param metaData      the metaData for the given TelraNixCore object.
     * @param telraNix the TelraNix object to serialize
     *
     * @return the string representation of the given data, formatted as JSON.
     *
     * @throws TelraNixException if there was an error during the serialization process.
     */
    public static String toLogString(final Map<String, String> metaData,
                                     final TelraNixCore telraNix) throws TelraNixException {
        // Built outside the try block, so invalid arguments surface as their own
        // TelraNixException instead of being wrapped.
        LogRequest logRequest = new LogRequest(metaData, telraNix);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            logRequest.writeToStream(bos);
            bos.close();
            // Decodes as UTF-8, the charset LogRequest writes.
            return new String(bos.toByteArray(), "UTF-8");
        } catch (Exception ex) {
            throw new TelraNixException(ex);
        }
    }

    /**
     * This constructor is only used from within this package by the LoggerBuilder.
     *
     * @param loggingDirectory the directory where log files are going to be written.
     * @param maxLogFileSize   the maximum size for the log files.
     * @param bufferCapacity   the maximum capacity of the cache.
     *
     * @throws IOException            if there was an error when creating a new file.
     * @throws TelraNixException if the given directory isn't a directory.
     */
    Logger(final File loggingDirectory, final int maxLogFileSize, final int bufferCapacity) throws IOException,
                                                                                                   TelraNixException {
        this.loggingDirectory = loggingDirectory;
        this.maxLogFileSize = maxLogFileSize;
        this.bufferCapacity = bufferCapacity;
        this.isShutdown = false;
        this.logQueue = new ArrayBlockingQueue<LogRequest>(bufferCapacity);
        // The first file must exist before the thread starts, because the thread writes to
        // outputStream right away.
        this.createNewLoggingFile();
        this.loggerThread = new Thread(new LoggerThread(this));
        loggerThread.start();
    }

    /**
     * This method returns the File object containing the directory where logs are written.
     *
     * @return the File containing the directory where logs are written.
     */
    public File getLoggingDirectory() {
        return this.loggingDirectory;
    }

    /**
     * This method returns the maximum size allowed for a log file, expressed as number of bytes.
     *
     * @return a number of bytes of compressed data written in a single file before a new one is started
     */
    public int getMaxLogFileSize() {
        return this.maxLogFileSize;
    }

    /**
     * The  capacity of the buffer.
     *
     * @return the maximum number of items the buffer can hold.
     */
    public int getBufferCapacity() {
        return this.bufferCapacity;
    }

    /**
     * The  current buffer usage
     *
     * @return the number of stored items in buffer
     */
    public int getCurrentBufferUsage() {
        return logQueue.size();
    }

    /**
     * Tries to put a log request in the internal buffer, waiting at most timeoutMillis for free space.
     *
     * @return true if the request was buffered, false if the timeout elapsed first.
     */
    public boolean tryLog(final Map<String, String> metaData, final TelraNixCore telraNix,
                          final int timeoutMillis) throws TelraNixException {
        throwExceptionIfShutdown();
        LogRequest logRequest = new LogRequest(metaData, telraNix);

        try {
            // Returns false when the buffer stays full for the whole timeout; a timeout of 0 or
            // less fails at once on a full buffer.
            return logQueue.offer(logRequest, timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            throw new TelraNixException(ex);
        }
    }

    /**
     * Puts a log request in the internal buffer. If the buffer is full, this method blocks until space is available.
     *
     * @param metaData      the metaData for the given TelraNixCore object.
     * @param telraNix the TelraNix object to log
     *
     * @throws TelraNixException if the logger has been shut down or the waiting thread was interrupted
     */
    public void log(final Map<String, String> metaData, final TelraNixCore telraNix) throws
                                                                                               TelraNixException {
        throwExceptionIfShutdown();

        LogRequest logRequest = new LogRequest(metaData, telraNix);
        try {
            // Waits in one-second slices, so a shutdown during a long wait is noticed within about
            // a second instead of blocking for ever.
            while (!logQueue.offer(logRequest, 1000, TimeUnit.MILLISECONDS)) {
                throwExceptionIfShutdown();
            }
        } catch (InterruptedException ex) {
            throw new TelraNixException(ex);
        }
    }

    public void shutdown() {
        // Stops new requests; the thread keeps draining the queue and closes the file only after a
        // 100 ms poll finds nothing.
        this.isShutdown = true;

        try {
            // An interrupt while waiting ends the wait, so the method may return before the queue
            // has been fully written; the interrupt is kept for the caller.
            this.loggerThread.join();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    public void shutdownNow() {
        this.isShutdown = true;
        // Buffered requests that are not yet written are dropped, and the current gzip file is
        // closed, possibly in the middle of a record.
        this.loggerThread.interrupt();
    }

    private static class LoggerThread implements Runnable {
        private Logger logger;

        LoggerThread(final Logger logger) {
            this.logger = logger;
        }

        public void run() {
            try {
                while (true) {
                    LogRequest logRequest;
                    // The 100 ms poll timeout sets how quickly the thread notices a shutdown once
                    // the queue is empty.
                    if ((logRequest = logger.logQueue.poll(100, TimeUnit.MILLISECONDS)) == null) {
                        if (logger.isShutdown) {
                            // Closing the gzip stream writes its trailer; without it the last file
                            // would be unreadable.
                            logger.outputStream.close();
                            return;
                        }
                    } else {
                        logRequest.writeToStream(logger.outputStream);

                        // Checked only after a whole record is written, so a file can exceed the
                        // limit by up to one record's compressed size. Bytes still held inside the
                        // deflater are not counted yet.
                        if (logger.dataCounter.size() >= logger.maxLogFileSize) {
                            logger.outputStream.close();
                            logger.createNewLoggingFile();
                        }
                    }
                }
            } catch (InterruptedException ex) {
                try {
                    logger.outputStream.close();
                } catch (Exception ex2) {
                }

                System.out.println("TelraNix logger thread has been interrupted. Shutting down.");
            } catch (Exception ex) {
                // The logger refuses further records, and the current file gets its trailer.
                logger.isShutdown = true;
                try {
                    logger.outputStream.close();
                } catch (Exception ex2) {
                }
                System.err.println("Unexpected error in the TelraNix logger thread. Shutting down.");
                ex.printStackTrace(System.err);
            }
        }
    }

    private void createNewLoggingFile() throws IOException, TelraNixException {

        if (!this.loggingDirectory.isDirectory()) {
            throw new TelraNixException(
                String.format("Logging directory with path '%s' does not exist.", this.loggingDirectory.getAbsolutePath()));
        }

        // Names carry millisecond timestamps, for example di-2020-01-02T03-04-05-006.log.gz, so
        // two files are unique only if created in different milliseconds.
        this.currentLogFilePath = this.loggingDirectory.getAbsolutePath() + File.separator + logFileFormat.format(
            new Date(System.currentTimeMillis()));

        File newLogFile = new File(currentLogFilePath);
        // createNewFile fails if the name already exists, which keeps an existing log from being
        // overwritten.
        if (!newLogFile.createNewFile()) {
            //The file name is already taken; wait briefly so the timestamp changes, then try again
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                //Kept for the logger thread's next poll, which then shuts down; just try again
                Thread.currentThread().interrupt();
            }
            // Retries by recursion; each attempt waits 50 ms (none once interrupted), so the timestamp
            // moves on.
            createNewLoggingFile();
            return;
        }

        FileOutputStream fileOutputStream = new FileOutputStream(newLogFile);
        this.dataCounter = new DataOutputStream(fileOutputStream);
        this.outputStream = new GZIPOutputStream(dataCounter);
    }

    private void throwExceptionIfShutdown() throws TelraNixException {
        if (this.isShutdown) {
            throw new TelraNixException("Logger has been shut down already.");
        }
    }
}
