package com.xiaomi.channel.commonutils.logger;

/**
 * Stand-in for the push SDK's log sink, which the app hands to the SDK's Logger.
 */
public interface LoggerInterface {
    void setTag(String tag);

    void log(String content, Throwable t);

    void log(String content);
}
