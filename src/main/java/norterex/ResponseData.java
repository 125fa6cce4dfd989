/*
 * Holds a response's data and error JSON nodes plus a map of string values, which typed getters
 * read. The values are filled only through the package-private put. Each getter first goes through
 * getString, where blank text counts as absent. An absent value yields null or the caller's
 * default, while text that cannot be converted raises ResponseException. The static date helpers
 * share one day-precision format, so formatDate output can be read back by parseDate.
 */
package norterex;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ResponseData {
    /**
     * A single "yyyy-MM-dd" pattern in UTC, shared by formatDate, parseDate and therefore getDate.
     */
    private static final DateFormat dateFormat = DateFormats.withUtc(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH));

    @NotNull
    public static String formatDate(@Nullable Date date, @NotNull String fallback) {
        return date != null ? dateFormat.format(date) : fallback;
    }

    public static java.util.Date parseDate(String text, boolean endOfDay) throws ParseException {
        java.util.Date date = dateFormat.parse(text);
        // for the end of the day, move to 23:59 of that day
        return new java.util.Date(date.getTime() + (endOfDay ? 86400000L - 1000L * 60 : 0L));
    }

    private final Map values = new HashMap();
    private JsonNode data;
    private JsonNode errors;

    public JsonNode getData() {
        return this.data;
    }

    void setData(JsonNode data) {
        this.data = data;
    }

    public JsonNode getErrors() {
        return this.errors;
    }

    void setErrors(JsonNode errors) {
        this.errors = errors;
    }

    @Nullable
    public String getString(String key) {
        // The cast holds because put only ever stores String values.
        return Strings.nullIfBlank((String) this.values.get(key));
    }

    /**
     * A missing or blank value gives ResponseException rather than null.
     */
    public String getRequiredString(String key) throws ResponseException {
        String value = this.getString(key);
        if (value == null) {
            throw new ResponseException();
        } else {
            return value;
        }
    }

    /**
     * Matching is case-insensitive, so "TRUE" gives true, while "yes" or "1" throws rather than
     * falling back to the default.
     */
    public boolean getBoolean(String key, boolean defaultValue) throws ResponseException {
        String value = this.getString(key);
        if (value == null) {
            return defaultValue;
        } else {
            value = value.toLowerCase();
            if (value.equals("true")) {
                return true;
            } else if (value.equals("false")) {
                return false;
            } else {
                throw new ResponseException();
            }
        }
    }

    /**
     * The ParseException is replaced by a ResponseException that does not carry the original
     * cause.
     */
    @Nullable
    public Date getDate(String key, boolean endOfDay) throws ResponseException {
        String value = this.getString(key);
        if (value == null) {
            return null;
        } else {
            try {
                return parseDate(value, endOfDay);
            } catch (ParseException e) {
                throw new ResponseException();
            }
        }
    }

    /**
     * Expects a full UTC instant in the form Instant.parse accepts; a day-only value throws here.
     */
    @Nullable
    public Date getDateTime(String key) throws ResponseException {
        String value = this.getString(key);
        if (value == null) {
            return null;
        } else {
            try {
                return new Date(Instant.parse(value).toEpochMilli());
            } catch (DateTimeParseException e) {
                throw new ResponseException();
            }
        }
    }

    /**
     * Text such as "12.5", or a number outside the int range, throws ResponseException.
     */
    @Nullable
    public Integer getInteger(String key, @Nullable Integer defaultValue) throws ResponseException {
        String value = this.getString(key);
        if (value == null) {
            return defaultValue;
        } else {
            try {
                return Integer.valueOf(value);
            } catch (NumberFormatException e) {
                throw new ResponseException();
            }
        }
    }

    /**
     * Putting an existing key replaces its earlier value.
     */
    void put(String key, String value) {
        this.values.put(key, value);
    }
}
