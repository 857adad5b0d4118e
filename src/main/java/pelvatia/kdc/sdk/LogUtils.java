package pelvatia.kdc.sdk;

import android.util.Log;

/**
 * Debug logging, written only when enabled and the tag is loggable at DEBUG.
 */
class LogUtils
{
    static final boolean LOGGING_ENABLED = true;

    static void LOGD(final String tag, final String message)
    {
        if (LOGGING_ENABLED && Log.isLoggable(tag, Log.DEBUG))
            Log.d(tag, message);
    }
}
