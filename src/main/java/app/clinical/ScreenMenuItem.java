/*
 * Menu action that builds a screen when performed and either pushes it or opens it, depending on
 * the flag given at construction. Its name and untranslated name come from a freshly built screen
 * on each call, so createScreen runs for every name lookup as well as for the action.
 * forScreenClass makes an instance that builds screens reflectively through a public no-argument
 * constructor.
 */
package app.clinical;

import java.lang.reflect.InvocationTargetException;

public abstract class ScreenMenuItem extends RecordAction
{
    private boolean replaceScreen = false;

    public ScreenMenuItem(boolean replace)
    {
        replaceScreen = replace;
    }

    public static ScreenMenuItem forScreenClass(final Class<? extends Screen> screenClass,
            boolean replaceScreen)
    {
        return new ScreenMenuItem(replaceScreen) {
            @Override
            public Screen createScreen()
            {
                try
                {
                    // Any reflection failure is logged and yields null, which performActionImpl
                    // treats as nothing to open.
                    return screenClass.getConstructor().newInstance();
                }
                catch (InstantiationException ex)
                {
                    Logger.logError(ex);
                }
                catch (IllegalAccessException ex)
                {
                    Logger.logError(ex);
                }
                catch (NoSuchMethodException ex)
                {
                    Logger.logError(ex);
                }
                catch (InvocationTargetException ex)
                {
                    Logger.logError(ex);
                }
                return null;
            }

            @Override
            public int getActionType()
            {
                // Items made through forScreenClass report action type -1.
                return -1;
            }
        };
    }

    @Override
    public String getName()
    {
        return createScreen().getTitle();
    }

    @Override
    public String getUntranslatedName()
    {
        return createScreen().getUntranslatedTitle();
    }

    public abstract Screen createScreen();

    @Override
    protected final void performActionImpl()
    {
        Screen s = createScreen();
        if (s == null)
        {
            return;
        }

        if (replaceScreen)
        {
            ScreenRouter.push(s);
        }
        else
        {
            ScreenRouter.openScreen(s);
        }
    }
}
