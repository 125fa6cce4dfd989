package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * What tells Bitbucket accounts apart: the user (the owner of its repositories).
 */
public interface BitbucketDescriptor extends RemoteDescriptor {

  @Nullable
  String getOwner();
}
