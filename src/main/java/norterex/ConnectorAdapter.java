/*
 * Collects the fields that identify the program (product code, version, build, machine id and
 * licence) and merges them with a request's own parameters into one ordered map.
 */
package norterex;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * What the program tells the maker's server about itself: product, version, machine and licence.
 */
public final class ConnectorAdapter {

  private final LicenseProvider licenseProvider;
  private final ProductVersion product;
  private final Registry client;
  private final String productCode;

  ConnectorAdapter(@NotNull LicenseProvider licenseProvider, @NotNull ProductVersion product, @NotNull Registry client, @NotNull String productCode) {
    this.licenseProvider = licenseProvider;
    this.product = product;
    this.client = client;
    this.productCode = productCode;
  }

  /**
   * @return the request's parameters, the given ones last
   */
  @NotNull
  Map<String, String> getParameters(@NotNull Map<String, String> parameters) {
    // LinkedHashMap keeps insertion order, so the fixed fields come first. Because putAll runs
    // last, a caller's parameter replaces a fixed one with the same key; for example, passing
    // version=2 overrides the product version.
    final Map<String, String> result = new LinkedHashMap<>();
    result.put("product", productCode);
    result.put("version", product.getVersion());
    result.put("build", String.valueOf(product.getBuild()));
    // A null machine id becomes an empty string so the key is always present, whereas license is
    // added only when getInfo returns non-null.
    result.put("machineId", Strings.nullToEmpty(client.getMachineId()));
    final String license = licenseProvider.getInfo();
    if (license != null) {
      result.put("license", license);
    }
    result.putAll(parameters);
    return result;
  }
}
