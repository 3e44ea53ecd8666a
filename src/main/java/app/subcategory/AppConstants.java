/*
 * Holds a single shared integer constant, VALUE, fixed at 19.
 */
package app.subcategory;

public final class AppConstants{
    public static final Integer VALUE = 19;


}
