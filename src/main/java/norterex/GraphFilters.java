package norterex;

/**
 * The filters of the repository graphs, as the app context hands them out.
 */
public interface GraphFilters {
}
