/*
 * Reads logger settings in Java properties format and turns them into a Logger through
 * LoggerBuilder. logDir is required, while maxLogFileSize and bufferCapacity are set only when
 * present; otherwise the builder's defaults apply. Load and parse failures are wrapped in
 * TelraNixException.
 */
package com.telranix.logging;

import com.telranix.api.TelraNixException;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

class LoggerProperties {

    private static final String KEY_LOGGING_DIRECTORY = "logDir";
    private static final String KEY_MAX_LOG_FILE_SIZE = "maxLogFileSize";
    private static final String KEY_BUFFER_CAPACITY = "bufferCapacity";

    private Properties properties;

    LoggerProperties(final InputStream propertiesStream) throws TelraNixException {
        this.properties = new Properties();

        try {
            // Properties.load leaves the stream open; the caller owns it and must close it.
            this.properties.load(propertiesStream);
        } catch (Exception ex) {
            throw new TelraNixException(ex);
        }
    }

    Logger getLogger() throws TelraNixException {
        //We fail if logging directory is not set
        String logDirString = this.properties.getProperty(KEY_LOGGING_DIRECTORY);
        if (logDirString == null) {
            throw new TelraNixException(
                String.format("No '%s' defined for this logger. Cannot initialize.", KEY_LOGGING_DIRECTORY));
        }

        LoggerBuilder builder = new LoggerBuilder(new File(logDirString));

        String maxLogFileSizeString = this.properties.getProperty(KEY_MAX_LOG_FILE_SIZE);
        if (maxLogFileSizeString != null) {
            try {
                // Values must be plain decimal ints: "2e9" fails here, while "500" parses but is
                // then rejected by build() as below the 1000000 minimum.
                int maxLogFileSize = Integer.parseInt(maxLogFileSizeString);
                builder.withMaxLogFileSize(maxLogFileSize);
            } catch (NumberFormatException ex) {
                throw new TelraNixException(ex);
            }
        }

        String bufferCapacityString = this.properties.getProperty(KEY_BUFFER_CAPACITY);
        if (bufferCapacityString != null) {
            try {
                int bufferCapacity = Integer.parseInt(bufferCapacityString);
                builder.withBufferCapacity(bufferCapacity);
            } catch (NumberFormatException ex) {
                throw new TelraNixException(ex);
            }
        }

        // Range checks happen in build(), and the directory check when the Logger creates its
        // first file, so the logger thread starts only after both pass.
        return builder.build();
    }
}
