/*
 * Throws NullPointerException for null values with a message naming the value, then cuts the stack
 * trace so it begins at the code that made the check instead of inside this class. requireNonNull
 * builds its message directly. checkParameter goes through throwParameterIsNull, which reads the
 * current thread's stack to name the calling method. Both paths pass the exception through
 * trimStackTrace before throwing.
 */
package app.nullcheck;

import java.util.Arrays;

public class NullChecks {
    private NullChecks() {
    }

    /**
     * The message reads "<name> must not be null". The trace is cut so it starts at the caller
     * rather than in NullChecks.
     */
    public static void requireNonNull(Object value, String name) {
        if (value == null) {
            NullPointerException nullPointerException = new NullPointerException(name + " must not be null");
            trimStackTrace(nullPointerException);
            throw nullPointerException;
        }
    }

    public static void checkParameter(Object value, String parameterName) {
        if (value == null) {
            throwParameterIsNull(parameterName);
            throw null;
        }
    }

    private static String buildMessage(String parameterName) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Skips getStackTrace, buildMessage, throwParameterIsNull and checkParameter
        int callingFramePosition = 4;
        // The fixed index depends on buildMessage being reached through exactly this chain of
        // calls; adding or removing a frame between checkParameter and here names the wrong
        // method.
        StackTraceElement caller = stackTrace[callingFramePosition];
        return "Parameter specified as non-null is null: " + "method " + caller.getClassName() + "." + caller.getMethodName() + ", " + "parameter " + parameterName;
    }

    /**
     * Passes this class's name, so every frame up to and including the deepest NullChecks frame is
     * dropped.
     */
    private static <T extends Throwable> T trimStackTrace(T throwable) {
        trimStackTrace(throwable, NullChecks.class.getName());
        return throwable;
    }

    static <T extends Throwable> T trimStackTrace(T throwable, String callerName) {
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        int remove = -1;
        int size = stackTrace.length;
        int index = 0;
        while (index < size) {
            // Keeps the last match. For [NullChecks.throwParameterIsNull,
            // NullChecks.checkParameter, App.run] remove ends at 1, and the copy keeps [App.run].
            // With no match remove stays -1, so the copy from 0 keeps the whole trace.
            if (callerName.equals(stackTrace[index].getClassName())) {
                remove = index;
            }
            index++;
        }
        throwable.setStackTrace(Arrays.copyOfRange(stackTrace, remove + 1, size));
        return throwable;
    }

    private static void throwParameterIsNull(String parameterName) {
        NullPointerException nullPointerException = new NullPointerException(buildMessage(parameterName));
        trimStackTrace(nullPointerException);
        throw nullPointerException;
    }
}
