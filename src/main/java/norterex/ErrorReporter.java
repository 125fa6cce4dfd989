package norterex;

public interface ErrorReporter {
}
