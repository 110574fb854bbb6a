/*
 * Expands $NAME references in a string using the process environment variables.
 */
package common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EnvironmentVariables {

    private Map<String,String> envvars;

    public String expand(String string) {
        String result = string;
        // Longest names first, so that a name that begins another one does not replace part of it.
        List<String> names = new ArrayList<>(this.envvars.keySet());
        Collections.sort(names, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return b.length() - a.length();
            }
        });
        for (String var:names) {
            // Quoting makes both the name and the value literal, so a $ or backslash in a value is
            // inserted as is; an inserted value can still be expanded again by a shorter name
            // replaced later, and unknown names stay untouched.
            result = result.replaceAll(Pattern.quote("$"+var), Matcher.quoteReplacement(this.envvars.get(var)));
        }
        return result;
    }

    public EnvironmentVariables() {
        this.envvars = System.getenv();
    }

}
