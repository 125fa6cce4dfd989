package norterex;

public interface ActionTarget {
}
