/*
 * Five severities; TruckLoggerTest maps them in order to Android Log priorities VERBOSE through
 * ERROR.
 */
package core;

/**
 * Log levels from the most to the least verbose; TruckLogger compares them by declaration order.
 */
public enum LogLevel
{
    VERBOSE,
    DEBUG,
    INFO,
    WARNING,
    ERROR
}
