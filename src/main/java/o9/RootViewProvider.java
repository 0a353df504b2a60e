package o9;

/**
 * Marks a screen base class that holds the root view of its content.
 */
public interface RootViewProvider {
}
