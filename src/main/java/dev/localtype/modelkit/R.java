package dev.localtype.modelkit;

/** ModelKit resources. */
public final class R {
  private R() {}

  public static final class array {
    public static int modelkit_callers = 2130903041;

    public static int modelkit_known_certs = 2130903042;

    public static int modelkit_priority_callers = 2130903043;

    private array() {}
  }
}
