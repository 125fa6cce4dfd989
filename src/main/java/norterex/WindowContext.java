package norterex;

public interface WindowContext {
}
