package tools;

/**
 * The logical screen size under the name the logo and menu screens use.
 */
public class ScreenSize extends Screen {
}
