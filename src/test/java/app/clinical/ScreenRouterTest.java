package app.clinical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Menu actions open their screens through the router, which hands them to the navigator: a
 * screen is opened on top, replaces the root content, or is closed with back.
 */
public class ScreenRouterTest {

    /** Records what the router asks of the navigator; push and pop keep a stack as the navigator does. */
    static class RecordingStack implements ScreenStack {
        final List<String> calls = new ArrayList<>();
        final List<Screen> stack = new ArrayList<>();

        @Override
        public int size() {
            return stack.size();
        }

        @Override
        public void push(Screen screen) {
            calls.add("push " + screen.getClass().getSimpleName());
            stack.add(screen);
        }

        @Override
        public Screen peek() {
            return stack.isEmpty() ? null : stack.get(stack.size() - 1);
        }

        @Override
        public void pop() {
            calls.add("pop");
            stack.remove(stack.size() - 1);
        }

        @Override
        public void remove(Screen screen) {
            calls.add("replace " + screen.getClass().getSimpleName());
            stack.clear();
            stack.add(screen);
        }
    }

    private RecordingStack navigator;

    @Before
    public void setNavigator() {
        navigator = new RecordingStack();
        ScreenRouter.setNavigator(navigator);
    }

    @Test
    public void menuActionOpensItsScreen() {
        // Home (type 1) replaces the root content; Add note (type 29) opens on top of it.
        ActionRegistry.findByKey(1).performAction();
        ActionRegistry.findByKey(29).performAction();

        assertEquals(List.of("replace HomeScreen", "push AddNoteScreen"), navigator.calls);
        assertTrue(ScreenRouter.getCurrentScreen() instanceof AddNoteScreen);
        assertTrue(ScreenRouter.getCurrentScreen().getScreenLaunched());
    }

    @Test
    public void backReturnsToTheScreenBelow() {
        Screen home = new HomeScreen();
        ScreenRouter.push(home);
        ScreenRouter.openScreen(new AddNoteScreen());

        ScreenRouter.popScreen();
        assertSame(home, ScreenRouter.getCurrentScreen());
        assertEquals(List.of("replace HomeScreen", "push AddNoteScreen", "pop"), navigator.calls);
    }
}
