package app.nullcheck;

import java.util.Arrays;

public class NullChecks {
    private NullChecks() {
    }

    /**
     * The message reads "<str> must not be null". The trace is cut so it starts at the caller
     * rather than in NullChecks.
     */
    public static void requireNonNull(Object obj, String str) {
        if (obj == null) {
            NullPointerException nullPointerException = new NullPointerException(str + " must not be null");
            trimStackTrace(nullPointerException);
            throw nullPointerException;
        }
    }

    public static void checkParameter(Object obj, String str) {
        if (obj == null) {
            throwParameterIsNull(str);
            // Never reached, since throwParameterIsNull always throws. It only ends this branch
            // for the compiler.
            throw null;
        }
    }

    private static String buildMessage(String parameterName) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Skips getStackTrace, buildMessage, throwParameterIsNull and checkParameter
        int callingFramePosition = 4;
        // Index 4 is correct only when this runs through checkParameter and throwParameterIsNull.
        // Any other call path names the wrong frame.
        StackTraceElement caller = stackTrace[callingFramePosition];
        return "Parameter specified as non-null is null: " + "method " + caller.getClassName() + "." + caller.getMethodName() + ", " + "parameter " + parameterName;
    }

    private static <T extends Throwable> T trimStackTrace(T throwable) {
        trimStackTrace(throwable, NullChecks.class.getName());
        return throwable;
    }

    /**
     * Drops every frame up to and including the last one whose class is callerName. With no match,
     * remove stays -1 and the full trace is kept.
     */
    static <T extends Throwable> T trimStackTrace(T throwable, String callerName) {
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        int remove = -1;
        int caller = stackTrace.length;
        int nullPos = 0;
        while (nullPos < caller) {
            if (callerName.equals(stackTrace[nullPos].getClassName())) {
                remove = nullPos;
            }
            nullPos++;
        }
        throwable.setStackTrace(Arrays.copyOfRange(stackTrace, remove + 1, caller));
        return throwable;
    }

    private static void throwParameterIsNull(String what) {
        NullPointerException nullPointerException = new NullPointerException(buildMessage(what));
        trimStackTrace(nullPointerException);
        throw nullPointerException;
    }
}
