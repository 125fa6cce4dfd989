package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The value of core.autocrlf.
 */
public enum AutoCrlf {
    TRUE, FALSE, INPUT;

    /**
     * @throws ConfigException if the value is neither a boolean nor "input"
     */
    @NotNull
    public static AutoCrlf fromConfig(@NotNull Config2 config) {
        String value = config.getString("core", null, "autocrlf");
        if (value == null) {
            return FALSE;
        }
        if ("input".equalsIgnoreCase(value.trim())) {
            return INPUT;
        }
        Boolean flag = Config2.parseBoolean(value);
        if (flag == null) {
            throw new ConfigException("Invalid value '" + value + "' of core.autocrlf");
        }
        return flag ? TRUE : FALSE;
    }
}
