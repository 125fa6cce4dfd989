package norterex;

/**
 * Three values handed on together.
 */
public final class ActivationResult<A, B, C> {

  public final A a;
  public final B b;
  public final C c;

  public ActivationResult(A a, B b, C c) {
    this.a = a;
    this.b = b;
    this.c = c;
  }
}
