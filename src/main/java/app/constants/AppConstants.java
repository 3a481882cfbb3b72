/*
 * Holds one shared integer constant, SIMULATED_DATA_VALUE, set to 1.
 */
package app.constants;

public class AppConstants {
    public static final int SIMULATED_DATA_VALUE = 1;
}
