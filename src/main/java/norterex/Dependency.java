package norterex;

/**
 * An input enabled only while another one allows it.
 */
public interface Dependency {

  void setEnabled(boolean enabled);
}
