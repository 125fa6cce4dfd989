/*
 * Supplies the fixed title and description for the SSH client choice, the description naming the
 * URL forms it covers.
 */
package com.syntevo.norterex.transport.ssh;

import org.jetbrains.annotations.NotNull;

public final class SshTexts {

    private SshTexts() {
    }

    @NotNull
    public static String getTitle() {
        return "SSH Client";
    }

    @NotNull
    public static String getDescription() {
        return "Choose the SSH client that connects to repositories with ssh:// or user@host: URLs.";
    }
}
