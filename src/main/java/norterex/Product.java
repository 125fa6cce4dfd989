/*
 * Gives the program's name and support contact, and the email the user commits with. getGitEmail
 * prefers an email stored through rememberEmail. Otherwise it reads user.email from the user's Git
 * configuration through JGit, and returns null if that is unset or cannot be read.
 */
package norterex;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.util.SystemReader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Product {

    @Nullable
    private static volatile String rememberedEmail;

    private Product() {
    }

    @NotNull
    public static String getName() {
        return "norterex";
    }

    @NotNull
    public static String getSupportAddress() {
        return "support@vendor.example";
    }

    public static void rememberEmail(@NotNull String email) {
        rememberedEmail = email;
    }

    /**
     * The email last stored by the program, else user.email of the user's Git configuration.
     */
    @Nullable
    public static String getGitEmail() {
        // The field is read once into a local, so the null check and the return see the same
        // value.
        final String email = rememberedEmail;
        if (email != null) {
            return email;
        }
        try {
            return SystemReader.getInstance().getUserConfig().getString("user", null, "email");
        }
        catch (IOException | ConfigInvalidException ex) {
            return null;
        }
    }
}
