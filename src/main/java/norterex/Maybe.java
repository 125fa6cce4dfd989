package norterex;

import java.util.Optional;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

/**
 * A value that may be absent, mapped step by step: a step on an absent value, or one that gives null, leaves it absent.
 */
public final class Maybe<T> {
  private final Optional<T> value;

  private Maybe(Optional<T> value) {
    this.value = value;
  }

  public static <T> Maybe<T> of(@Nullable T value) {
    return new Maybe<>(Optional.ofNullable(value));
  }

  public <R> Maybe<R> map(Function<? super T, ? extends R> function) {
    return new Maybe<>(value.map(function));
  }

  @Nullable
  public T get() {
    return value.orElse(null);
  }
}
