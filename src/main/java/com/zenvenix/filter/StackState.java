package com.zenvenix.filter;

import com.zenvenix.filter.classfile.Descriptor;
import com.zenvenix.filter.classfile.Insn;
import com.zenvenix.filter.classfile.VMConstants;

import java.util.Stack;

// Records the stack state that applies to an instruction.

class StackState implements VMConstants {

    int argDepth;			// The number of objects on the stack *below* the
                                // object whose state is of interest

    Stack stackTypes = new Stack();	// The types of the entries on the stack that we are
    // interested in.

    Insn insn;			// The instruction of interest

    /**
     * stackTypes is filled with the types Descriptor.computeStackTypes derives from methodsig.
     * argDepth and the instruction are stored as given.
     */
    StackState(int argDepth, String methodsig, Insn i) {
	Descriptor.computeStackTypes(methodsig, stackTypes);
	this.argDepth = argDepth;
	insn = i;
    }
}
