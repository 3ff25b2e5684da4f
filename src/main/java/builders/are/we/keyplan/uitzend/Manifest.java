/*
 * Holds the app's C2D_MESSAGE permission name, prefixed with the application ID.
 */
package builders.are.we.keyplan.uitzend;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "builders.are.we.keyplan.uitzend.permission.C2D_MESSAGE";
  }
}
