package com.dradavex.adcolony;

public final class R {
}
