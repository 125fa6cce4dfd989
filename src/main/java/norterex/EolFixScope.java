/*
 * Names three end-of-line fix scopes: NONE, DIRTY and ALL.
 */
package norterex;

public enum EolFixScope
{
	NONE,

	DIRTY,

	ALL
}
