package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where the licence of an Investigate window comes from: a licence, else an evaluation.
 */
public abstract class LicenseSource {

  private static final Logger LOG = LoggerFactory.getLogger("norterex.investigate.license");

  @Nullable
  public abstract LicenseDetails getLicense();

  @Nullable
  public abstract LicenseDetails getEvaluation();

  /**
   * Checks that the source holds a licence or an evaluation, and logs which.
   */
  public static void validate(@NotNull LicenseSource source) {
    final LicenseDetails license = source.getLicense();
    final LicenseDetails details = license != null ? license : source.getEvaluation();
    if (details == null) {
      throw new IllegalStateException("Neither a licence nor an evaluation");
    }
    LOG.info((license != null ? "Licensed: " : "Evaluating: ") + details.getTitle());
  }

  /**
   * @return the licence view's fields
   */
  @NotNull
  LicenseSummary getSummary() {
    final LicenseSummary summary = LicenseSummary.createEmpty();
    final LicenseDetails license = getLicense();
    final LicenseDetails details = license != null ? license : getEvaluation();
    if (details == null) {
      summary.addField("Status", "No license and no evaluation");
      return summary;
    }
    summary.addField(license != null ? "License" : "Evaluation", details.getTitle());
    if (details.getDescription() != null) {
      summary.addField("Description", details.getDescription());
    }
    return summary;
  }
}
