package norterex;

/**
 * What a CI server asks for: a user name with an API token (sent as Basic), or a token alone (sent as Bearer).
 */
public enum AuthType {
  userNameToken, token
}
