/*
 * Checks that expanding $DATA_DIR is not spoiled by the shorter variable DATA, whose name begins
 * it.
 */
package common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class EnvironmentVariablesTest {

    @Test
    public void aNameThatBeginsAnotherLeavesItWhole() throws Exception {
        Map<String, String> variables = new LinkedHashMap<>();
        // DATA goes in first, so replacing names as plain text in map order would turn $DATA_DIR
        // into /data_DIR.
        variables.put("DATA", "/data");
        variables.put("DATA_DIR", "/srv/envsim");
        EnvironmentVariables environment = new EnvironmentVariables();
        // Reflection sets the private envvars map, so the result does not depend on the real
        // environment.
        Field envvars = EnvironmentVariables.class.getDeclaredField("envvars");
        envvars.setAccessible(true);
        envvars.set(environment, variables);
        assertEquals("/srv/envsim/log and /data", environment.expand("$DATA_DIR/log and $DATA"));
    }
}
