/*
 * RefEntry2 that also exposes a non-null name.
 */
package norterex;

public interface NamedItem extends RefEntry2
{
 @org.jetbrains.annotations.NotNull String getName();

}
