package norterex;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A constant with the name it is stored under; its class lists the constants as public static fields.
 */
public abstract class NamedConstant {
    private final String name;

    protected NamedConstant(@NotNull String name) {
        this.name = name;
    }

    /**
     * @return the constant of the given class with the given name, null if there is none
     */
    @Nullable
    public static <T extends NamedConstant> T parse(@NotNull String name, @NotNull Class<T> type) {
        for (Field field : type.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && type.isAssignableFrom(field.getType())) {
                try {
                    T constant = type.cast(field.get(null));
                    if (constant != null && ((NamedConstant) constant).name.equals(name)) {
                        return constant;
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
