/*
 * Reads and writes two comparison settings in one Preferences node: the compare type, and whether
 * that type is chosen automatically.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class CompareSettings {
    private final Preferences config;

    public CompareSettings(Preferences config) {
        this.config = config;
    }

    public @NotNull CompareType getCompareType() {
        // The compare type falls back to indexVsWorkingTree, with CompareType.values passed
        // alongside it as the candidates.
        return PreferenceUtil.getValue("compareType", CompareType.indexVsWorkingTree, CompareType.values, config);
    }

    public void setCompareType(@NotNull CompareType type) {
        PreferenceUtil.setValue("compareType", type, config);
    }

    public boolean isSelectCompareTypeAutomatically() {
        // Passes true as the default for this flag.
        return config.getBoolean("selectCompareTypeAutomatically", true);
    }

    public void setSelectCompareTypeAutomatically(boolean b) {
        config.putBoolean("selectCompareTypeAutomatically", b);
    }
}
