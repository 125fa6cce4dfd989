/*
 * Strategy for loading an index snapshot and a possibly absent path store for a repository;
 * DEFAULT supplies no store.
 */
package norterex;

public interface IndexLoader
{
  IndexLoader DEFAULT = new DefaultIndexLoader();

  PathStore getStore(@org.jetbrains.annotations.NotNull Repository3 repository3);

  IndexSnapshot load(@org.jetbrains.annotations.NotNull Repository3 repository3);
}
