/*
 * Holds a fixed notice text, and keepReferenced copies it into a private static field so the class
 * is used at runtime.
 */
package com.map.pocket;

/**
 * 法律声明；AppCore 启动时引用一次，保证它留在包里。
 */
public final class LEGAL_NOTICE_DO_NOT_REVERSE {

    public static final String NOTICE = "本软件受著作权法保护。未经许可，禁止反编译、反向工程、修改或重新分发。";

    private static String kept;

    private LEGAL_NOTICE_DO_NOT_REVERSE() {
    }

    static void keepReferenced() {
        kept = NOTICE;
    }
}
