/*
 * Extends a_2 with s_, which runs d(), throws IllegalStateException if b().h() already returns
 * true, and otherwise calls c().d() followed by b().m(), so a second call is refused.
 */
package com.b.a.a.a.c;

public class b_2 extends com.b.a.a.a.b.a_2 implements a_2 {
    public b_2(com.b.a.a.a.f.a.a_2 avidAdSessionContext, com.b.a.a.a.f.a.a.a_2 properties) {
        super(avidAdSessionContext, properties);
    }

    @Override
    public void s_() {
        d();
        if (b().h()) {
            throw new IllegalStateException("The AVID ad session is already ready. Please ensure you are only calling recordReadyEvent once for the deferred AVID ad session.");
        }
        c().d();
        b().m();
    }
}
