package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Where and how one push goes.
 */
record PushTarget( @NotNull TransportSettings transport, @NotNull Remote remote, @NotNull PushSpec spec, @NotNull ForceMode forceMode, boolean simulate ) {
}
