package com.telranix.logging;

import com.telranix.api.TelraNixException;
import com.telranix.priv.ValueBouncer;

import java.io.File;
import java.io.IOException;

public class LoggerBuilder {

    /**
     * Kept below Integer.MAX_VALUE because the DataOutputStream byte counter is an int.
     */
    private static final int MAX_LOG_FILE_SIZE = 2000000000;
    private static final int DEFAULT_LOG_FILE_SIZE = 2000000000;
    private static final int MIN_LOG_FILE_SIZE = 1000000;

    /**
     * Upper bound for the ArrayBlockingQueue, which allocates its whole capacity up front.
     */
    private static final int MAX_BUFFER_CAPACITY = 100000;
    private static final int DEFAULT_BUFFER_CAPACITY = 1000;
    private static final int MIN_BUFFER_CAPACITY = 10;

    private final File loggingDirectory;
    private int maxLogFileSize;
    private int bufferCapacity;

    /**
     * Constructs a new builder for a logger that stores its data in the given loggingDirectory. This loggingDirectory
     * has to be a valid directory, or an exception will be thrown when building the logger. The default
     * parameters are DEFAULT_LOG_FILE_SIZE and DEFAULT_BUFFER_CAPACITY.
     *
     * @param loggingDirectory the directory in which the logger will store the logs.
     */
    public LoggerBuilder(final File loggingDirectory) {
        this.loggingDirectory = loggingDirectory;
        this.maxLogFileSize = DEFAULT_LOG_FILE_SIZE;
        this.bufferCapacity = DEFAULT_BUFFER_CAPACITY;
    }

    /**
     * Sets how many bytes the logger will store until creating a new file in order to write the logs further.
     *
     * @param maxLogFileSize bytes stored in a file until creating a new one.
     *
     * @return an instance of this LoggerBuilder.
     */
    public LoggerBuilder withMaxLogFileSize(final int maxLogFileSize) {
        this.maxLogFileSize = maxLogFileSize;
        return this;
    }

    /**
     * Sets the buffer capacity of the logger. If the buffer becomes full, new logs wait until the buffer has free
     * space again.
     *
     * @param bufferCapacity the maximum number of buffered log requests
     *
     * @return an instance of this LoggerBuilder
     */
    public LoggerBuilder withBufferCapacity(final int bufferCapacity) {
        this.bufferCapacity = bufferCapacity;
        return this;
    }

    /**
     * Builds a new instance of Logger. The configuration parameters for this logger builder will be checked, and if
     * valid, a new instance of logger will be returned. Otherwise an exception will be thrown.
     *
     * @return a Logger based on the configuration parameters for this LoggerBuilder.
     *
     * @throws TelraNixException if there was any error during the configuration of the new Logger instance.
     */
    public Logger build() throws TelraNixException {
        // Only null is checked here; whether the directory exists is checked when the Logger
        // creates its first file, which throws a TelraNixException.
        ValueBouncer.throwExceptionIfNull(loggingDirectory, "loggingDirectory");

        // Both bounds are inclusive: 1000000 and 2000000000 are accepted.
        if (maxLogFileSize > MAX_LOG_FILE_SIZE) {
            throw new TelraNixException(
                "Maximum log file size setting too large. "
                + "It cannot be greater than " + MAX_LOG_FILE_SIZE + ".");
        }

        if (maxLogFileSize < MIN_LOG_FILE_SIZE) {
            throw new TelraNixException(
                "Maximum log file size setting too small. "
                + "It must be greater than or equal to " + MIN_LOG_FILE_SIZE + ".");
        }

        // Bounds are inclusive, 10 to 100000; the buffer counts requests, not bytes.
        if (bufferCapacity > MAX_BUFFER_CAPACITY) {
            throw new TelraNixException(
                "Buffer capacity setting too large. "
                + "It cannot be greater than " + MAX_BUFFER_CAPACITY + ".");
        }

        if (bufferCapacity < MIN_BUFFER_CAPACITY) {
            throw new TelraNixException(
                "Buffer capacity setting too small. "
                + "It must be greater than or equal to " + MIN_BUFFER_CAPACITY + ".");
        }

        try {
            // A successful build starts a background thread, so every built Logger must later be
            // shut down.
            return new Logger(loggingDirectory, this.maxLogFileSize, this.bufferCapacity);
        } catch (IOException ex) {
            throw new TelraNixException(ex);
        }
    }
}
