/*
 * Holds the outcome of an activation: its start date, the date it is valid until, and the exact
 * response bytes it was parsed from. The getters hand back the stored Date and array objects
 * themselves, so callers share them with this instance.
 */
package norterex;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class ActivationLicense implements ActivationResponse {

    @NotNull
    private final Date activationDate;
    @NotNull
    private final Date validUntil;
    @NotNull
    private final byte[] rawData;

    ActivationLicense(@NotNull final Date activationDate,
                      @NotNull final Date validUntil,
                      @NotNull final byte[] rawData) {
        this.activationDate = activationDate;
        this.validUntil = validUntil;
        // rawData is the complete response content given to parseResponse, which is the same
        // format that loadLicense reads back from a file.
        this.rawData = rawData;
    }

    @Override
    @NotNull
    public Date getActivationDate() {
        final Date result = this.activationDate;

        return result;
    }

    @Override
    @NotNull
    public Date getValidUntil() {
        final Date result = this.validUntil;

        return result;
    }

    @Override
    @NotNull
    public byte[] getRawData() {
        final byte[] result = this.rawData;

        return result;
    }

}
