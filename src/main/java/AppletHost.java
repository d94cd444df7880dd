/**
 * What the renderer asks of the applet that hosts it: a redraw after a change, and an event for
 * the page.
 */
public interface AppletHost {
    public void RedrawAfterAct();

    public Object SendEvent(int evCode, Object a1, Object a2, Object a3);
}
