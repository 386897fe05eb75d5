/*
 * Stores one KTransaction per thread in a shared static ThreadLocal for later lookup.
 */
package com.misario.ezsign.trans;

public class KTransThreadLocal {

    public static final ThreadLocal transThreadLocal = new ThreadLocal();

    public static void SetTransId( KTransaction trans )
    {
        transThreadLocal.set( trans );
    }

    public static void Unset() {
        // Afterwards GetTransId returns null on this thread.
        transThreadLocal.remove();
    }

    public static KTransaction GetTransId() {
        return (KTransaction)transThreadLocal.get();
    }
}
