package norterex;

/**
 * The user a hosting service knows the program's user as, compared by equality.
 */
public interface UserIdentity {
}
