package se.elnolia.security.bootstrap;

import javax.swing.JApplet;

/**
 * Receives the applet lifecycle: customInit once on load, customStart and customStop possibly
 * repeatedly, then customDestroy before removal.
 */
public interface BootstrapCommunicatable
{
    /**
     * This method is invoked by the web browser when the applet is loaded into
     * the memory.
     *
     * @param   applet   The parent applet. This object can be used to call
     * the methods <code>showStatus(String status)</code> and
     * <code>getParameter(String name)</code> in the parent applet.
     */
    public void customInit(JApplet applet);

    /**
     * This method is invoked by the web browser when the applet is started,
     * or after it has been stopped and then restarted.
     */
    public void customStart();

    /**
     * This method is invoked by the web browser every time the applet is
     * stopped.
     */
    public void customStop();

    /**
     * This method is invoked by the web browser just before the applet is
     * removed from memory.
     */
    public void customDestroy();

}
