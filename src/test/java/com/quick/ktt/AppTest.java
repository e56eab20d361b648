/*
 * Checks that App.main prints "Hello World!" by pointing System.out at an in-memory buffer,
 * running main, then comparing the trimmed output.
 */
package com.quick.ktt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class AppTest {

    @Test
    void mainPrintsGreeting() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            App.main(new String[0]);
        } finally {
            // Restored in finally so a throwing main does not leave later tests writing into the
            // buffer.
            System.setOut(out);
        }
        assertEquals("Hello World!", buf.toString().trim());
    }
}
