package norterex;

public class AzureConstants {
    public static final ProviderNames AZURE_NAMES = new ProviderNames(
            "Azure DevOps",
            "pull request",
            "pull requests",
            "Pull Request",
            "Pull Requests",
            "Pr",
            "Abandon");
}
