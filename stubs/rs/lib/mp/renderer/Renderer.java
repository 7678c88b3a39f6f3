// Stand-in for the host's renderer: draws nothing; holds the thread controller.
package rs.lib.mp.renderer;

import rs.lib.mp.thread.ThreadController;

public class Renderer {
    private final ThreadController threadController;

    public Renderer(ThreadController threadController) { this.threadController = threadController; }

    public ThreadController getThreadController() { return threadController; }

    public String getName() { return "stand-in renderer"; }
}
