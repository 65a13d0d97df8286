package tools;

/**
 * The logical screen size under the name the map scene uses.
 */
public class Viewport extends Screen {
}
