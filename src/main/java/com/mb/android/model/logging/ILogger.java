/*
 * Logging contract with one informational and one error method, each taking a format and
 * arguments.
 */
package com.mb.android.model.logging;

public interface ILogger {
    void Info(String format, Object... args);

    void Error(String format, Object... args);
}
