/*
 * Holds shared Azure DevOps constants: the service root URL, configurable through azure.url, and
 * the wording used for pull requests.
 */
package norterex;

public class AzureConstants {
    /**
     * The service root: OAuth, the user's profile and accounts.
     */
    public static final RemoteUrl BASE = RemoteUrl.parse(Config.getString("azure.url", "https://app.vssps.visualstudio.com/"));
    /**
     * The constructor arguments are positional, so their order decides which label is which.
     */
    public static final HostingTerminology AZURE_NAMES = new HostingTerminology(
            "Azure DevOps",
            "pull request",
            "pull requests",
            "Pull Request",
            "Pull Requests",
            "Pr",
            "Abandon");
}
