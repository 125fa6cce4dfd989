package norterex;

/**
 * The base URL an Azure DevOps REST path is resolved against: the organization's or its project's.
 */
public enum AzureScope {
    /**
     * Every Azure DevOps REST path must pick one of these two bases.
     */
    project, org
}
