/*
 * Holds one commit person's name, email, time and zone offset in minutes, and converts from and
 * back to JGit's PersonIdent.
 */
package norterex;

import java.time.ZoneOffset;
import java.util.Date;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CommitMeta {
  @Nullable private final String name;
  @Nullable private final String email;
  @NotNull private final Date time;
  /**
   * Offset from UTC in whole minutes; fromPersonIdent divides the offset's seconds by 60, so
   * +05:30 becomes 330 and any leftover seconds are dropped.
   */
  private final int zone;

  public CommitMeta(@Nullable String name, @Nullable String email, @NotNull Date time, int zone) {
    this.name = name;
    this.email = email;
    this.time = time;
    this.zone = zone;
  }

  @NotNull
  public static CommitMeta fromPersonIdent(@NotNull PersonIdent ident) {
    return new CommitMeta(ident.getName(), ident.getEmailAddress(), Date.from(ident.getWhenAsInstant()),
        ident.getZoneOffset().getTotalSeconds() / 60);
  }

  @Nullable
  public String getName() {
    return name;
  }

  @Nullable
  public String getEmail() {
    return email;
  }

  @NotNull
  public Date getTime() {
    return time;
  }

  public int getZone() {
    return zone;
  }

  @NotNull
  public PersonIdent getIdent() {
    // Multiplies the zone back to seconds for the offset, so 330 gives +05:30 again.
    return new PersonIdent(name, email, time.toInstant(), ZoneOffset.ofTotalSeconds(zone * 60));
  }
}
