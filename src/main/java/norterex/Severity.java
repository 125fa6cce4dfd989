package norterex;

public enum Severity {
    INFO,
    WARNING,
    ERROR
}
