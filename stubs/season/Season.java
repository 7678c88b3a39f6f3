// Stand-in for the host's season kinds.
package season;

public class Season {
    public enum Kind {
        SPRING, SUMMER, AUTUMN, WINTER;

        /** The context's season id of this kind. */
        public String id() { return name().toLowerCase(); }
    }
}
