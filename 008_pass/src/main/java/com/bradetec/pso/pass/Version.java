/*
 * Prints a fixed version banner to standard output when run as a program.
 */
package com.bradetec.pso.pass;

public final class Version {

    private Version() {
    }

    public static void main(String[] _args) {
        System.out.println("PASS Version 2.0");
    }

}
