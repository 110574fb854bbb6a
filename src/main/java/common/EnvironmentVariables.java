package common;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EnvironmentVariables {

    private Map<String,String> envvars;

    public String expand(String string) {
        String result = string;
        for (String var:this.envvars.keySet()) {
            // Replaces each literal "$NAME"; quoting keeps regex characters in names and values
            // literal.
            result = result.replaceAll(Pattern.quote("$"+var), Matcher.quoteReplacement(this.envvars.get(var)));
        }
        return result;
    }

    public EnvironmentVariables() {
        this.envvars = System.getenv();
    }

}
