package com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano;

/**
 * Something that holds cache items whose status changes are listened to.
 */
public interface StatusListenerHost {
    /**
     * Answers whether uri is held, not what its status is.
     */
    boolean containsItem(String uri);
}
