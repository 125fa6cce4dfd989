/*
 * Lets an object record whether some size limit was exceeded and report that flag later.
 */
package norterex;

interface SizeLimited
{
	boolean isExceeded();

	void setExceeded(boolean hasExceeded);
}
