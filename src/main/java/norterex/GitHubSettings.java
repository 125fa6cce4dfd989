package norterex;

import org.jetbrains.annotations.Nullable;

public interface GitHubSettings extends RemoteDescriptor {

  @Nullable
  RemoteUrl getRootUrl();

  @Nullable
  String getAccount();
}
