/*
 * Declares the contract for activating, deactivating and loading a license file for an
 * ActivationTarget, with results reported through a Callback.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

public interface LicenseActivator
{
	boolean isEnabled();

	void activate( @NotNull ActivationTarget target, @NotNull Callback callback );

	void deactivate( @NotNull ActivationTarget target );

	void load( @NotNull Path file, @NotNull ActivationTarget target, @NotNull Callback callback );
}
