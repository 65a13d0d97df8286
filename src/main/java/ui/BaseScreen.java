package ui;

/**
 * Base of the loading, story and ending screens.
 */
public abstract class BaseScreen extends Screen {
}
