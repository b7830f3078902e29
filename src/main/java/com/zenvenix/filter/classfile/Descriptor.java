package com.zenvenix.filter.classfile;

import java.util.Stack;

/**
 * Reading of VM type descriptors such as "(ILjava/lang/String;[J)V".
 */
public class Descriptor {

    /**
     * Pushes the argument types of a method descriptor, first argument first, as descriptor
     * strings ("I", "Ljava/lang/String;", "[J"...).
     */
    public static void computeStackTypes(String methodSig, Stack stack) {
        // Starts just past '('; the descriptor must be well formed, or charAt runs off the end.
        int i = methodSig.indexOf('(') + 1;
        while (methodSig.charAt(i) != ')') {
            int end = typeEnd(methodSig, i);
            stack.push(methodSig.substring(i, end));
            i = end;
        }
    }

    /** Number of stack words the arguments of a method descriptor take (long and double take 2). */
    public static int countArgWords(String methodSig) {
        Stack s = new Stack();
        computeStackTypes(methodSig, s);
        int n = 0;
        for (int i = 0; i < s.size(); i++) {
            String t = (String) s.elementAt(i);
            // Only bare "J" and "D" count 2; an array such as "[J" is one reference. "(IJ[D)V"
            // gives 1 + 2 + 1 = 4.
            n += (t.equals("J") || t.equals("D")) ? 2 : 1;
        }
        return n;
    }

    /** The index just past the type that starts at i. */
    static int typeEnd(String sig, int i) {
        // Array dimensions belong to the element type that follows them.
        while (sig.charAt(i) == '[') {
            i++;
        }
        // Object types run up to and include ';'; a primitive takes one character.
        // typeEnd("[[Ljava/lang/Object;", 0) gives 20.
        return (sig.charAt(i) == 'L') ? sig.indexOf(';', i) + 1 : i + 1;
    }
}
