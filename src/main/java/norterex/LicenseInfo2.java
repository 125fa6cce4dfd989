/*
 * Presents a LicenseInfo3 through the AccountStore view, reading shared state from an
 * ActivationManager. Whenever state.licenseInfo is non-null, the license is treated as an
 * evaluation. In that case getType, getTypeName, isEvaluation and the status text ignore the
 * wrapped license's own type, and getLabel also attaches the registry's hardware hashes. Most
 * other getters forward to one LicenseInfo3 accessor each. getLabel combines the company or status
 * text, the hashes and an optional URL into a LicenseSummary.
 */
package norterex;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LicenseInfo2 implements AccountStore {

    private final LicenseInfo3 license;
    final ActivationManager state;

    protected LicenseInfo2(final ActivationManager state, final LicenseInfo3 newLicense) {
        this.state = state;
        license = newLicense;
    }

    @Override
    public LicenseType getType() {
        // The check reads the manager's shared field, so the same wrapped license can report a
        // different type once that state changes.
        if (state.licenseInfo != null) {
            return LicenseType.evaluation;
        }
        return this.license.getType();
    }

    public boolean isEvaluation() {
        return state.licenseInfo != null;
    }

    @Nullable
    public String getTypeName() {
        if (state.licenseInfo != null) {
            return "evaluation";
        }
        return this.getTypeDescription();
    }

    public String getKey() {
        return this.license.getMachineId();
    }

    public int getSeats() {
        return this.license.getUserCount();
    }

    @Nullable
    public String getOwnerName() {
        return this.license.getFirstEmail();
    }

    @Nullable
    public Date getMaintenanceDate() {
        return this.license.getSupportUntil();
    }

    @Nullable
    public Date getExpirationDate() {
        return this.license.getFreeUpdatesUntil();
    }

    @Nullable
    public Date getRenewalDate() {
        return this.license.getSubscriptionUntil();
    }

    public boolean isTrial() {
        return this.license.isLifeLong();
    }

    public boolean isActive() {
        return this.license.isExtendedSupport();
    }

    public String getDescription() {
        return this.license.getAddOn();
    }

    public String getLicenseId() {
        // Falls back to LicenseKeys.defaultName() when the license has no company.
        return NullSafe.orElse(this.license.getCompany(), LicenseKeys.defaultName());
    }

    public String getTypeDescription() {
        // Only professional, evaluation and hobby have their own labels; any other type, including
        // nonCommercial, gets the default label.
        if (this.license.getType() == LicenseType.professional) {
            return LicenseKeys.professionalLabel();
        } else if (this.license.getType() == LicenseType.evaluation) {
            return LicenseKeys.evaluationLabel();
        } else if (this.license.getType() == LicenseType.hobby) {
            return LicenseKeys.hobbyLabel();
        } else {
            return LicenseKeys.defaultTypeLabel();
        }
    }

    @Nullable
    public String getSupportInfo() {
        return state.licenseProvider.getInfo();
    }

    public boolean isValidAt(@NotNull final Date date) {
        return LicenseStore.isValidAt(license, date);
    }

    @Nullable
    public Date getPurchaseDate() {
        return LicenseDates.getPurchaseDate(this.license);
    }

    @NotNull
    public LicenseSummary getLabel() {
        // With a company, the status is just its name. Without one it starts with "Unlicensed", so
        // a nonCommercial license outside evaluation reads "Unlicensed Non-Commercial".
        final StringBuilder statusBuilder = new StringBuilder();

        final String company = this.license.getCompany();

        if (company != null) {
            statusBuilder.append(company);
        } else {
            statusBuilder.append("Unlicensed");

            this.appendStatus(DateFormats.dateFormat, statusBuilder);
        }

        final String status = statusBuilder.toString();

        String updatesCheckUrl = null;

        // The URL is looked up only when the license carries an evaluation-until date; otherwise
        // null is passed on.
        if (this.license.getEvaluationUntil() != null) {
            updatesCheckUrl = this.state.readLicenseUrl();
        }

        final List<HardwareHash> hashes;

        // Hardware hashes are included only in the evaluation state, and null is passed otherwise.
        if (state.licenseInfo != null) {
            hashes = this.state.registry.getHardwareHashes();
        } else {
            hashes = null;
        }

        final LicenseSummary result = LicenseSummary.create(license, status, hashes,
                updatesCheckUrl);

        return result;
    }

    public void appendDescription(final StringBuilder builder) {
        // A new "MMM d" US-locale format is built on each call, so March 5 appears as "Mar 5".
        final DateFormat format = new SimpleDateFormat("MMM d", Locale.US);

        this.appendStatus(format, builder);
    }

    private void appendStatus(final DateFormat format, final StringBuilder builder) {
        // The evaluation state is checked first, so the non-commercial texts never appear during
        // evaluation, and other types append nothing. Each fragment begins with a space so it can
        // follow earlier text.
        if (state.licenseInfo != null) {
            // The license's valid-until date serves as the evaluation end that gets formatted.
            final Date evaluationEnd = this.license.getValidUntil();

            builder.append(" Evaluation until ");
            builder.append(format.format(evaluationEnd));
        } else if (this.license.getType() == LicenseType.nonCommercial) {
            builder.append(" Non-Commercial");
        } else if (this.license.getType() == LicenseType.hobby) {
            builder.append(" Non-Commercial Hobby-Use");
        }
    }
}
