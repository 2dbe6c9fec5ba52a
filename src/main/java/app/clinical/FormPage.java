package app.clinical;

/**
 * A screen of input fields bound to the page's own properties.
 */
public abstract class FormPage extends Screen
{
}
