package app.nullcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class NullChecksTest {
    @Test
    public void requireNonNullNamesTheValueAndCutsTheTraceAtTheCaller() {
        NullChecks.requireNonNull("value", "x");
        try {
            NullChecks.requireNonNull(null, "x");
            fail();
        } catch (NullPointerException e) {
            assertEquals("x must not be null", e.getMessage());
            assertEquals("requireNonNullNamesTheValueAndCutsTheTraceAtTheCaller", e.getStackTrace()[0].getMethodName());
        }
    }

    @Test
    public void checkParameterNamesTheCallingMethodAndParameter() {
        NullChecks.checkParameter("value", "p");
        try {
            NullChecks.checkParameter(null, "p");
            fail();
        } catch (NullPointerException e) {
            assertEquals("Parameter specified as non-null is null: method app.nullcheck.NullChecksTest"
                    + ".checkParameterNamesTheCallingMethodAndParameter, parameter p", e.getMessage());
            assertEquals(NullChecksTest.class.getName(), e.getStackTrace()[0].getClassName());
        }
    }
}
