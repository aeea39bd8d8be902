package org.torravan.dimaseaikidsparent;

/** Process-lifetime flag telling whether the parent gate has been unlocked; not persisted. */
public final class Gate {
    /**
     * Static, so it goes back to false whenever the process is recreated.
     */
    public static boolean unlocked = false;
    private Gate() {}
}
