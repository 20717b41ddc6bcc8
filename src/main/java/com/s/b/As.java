package com.s.b;

import java.util.HashMap;
import java.util.Map;

/**
 * The obfuscator's lookup that com.e.d.getInstance calls: a cache of resolved members and the
 * class lookup. No encoded names are decoded here, so Connect finds no class.
 */
public class As {
    public static final Map<Integer, Object> compliance = new HashMap<>();

    public static Object Connect(char key, int offset, int length) {
        return null;
    }
}
