package norterex;

public interface ActionData {
}
